/*
 * Opens a shift with a photo. photograph picks the driver, opens the camera and taps capture
 * twice, first to take the picture and then to send it. Before startWeb the upload fails and the
 * failure is shown. After it the picture lands in web.uploads, and the app sends the dispatcher
 * "@7@", the MD5 of those bytes and the driver's name.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;

import android.taxi.activities.CameraPreviewWin;
import android.taxi.events.order.TextMessagePacket;

import java.math.BigInteger;
import java.security.MessageDigest;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class ShiftPhotoTest extends AppTestCase {

    private void photograph() throws Exception {
        device.command("tap Сообщения");
        device.command("tap Открыть смену (фото)");
        waitFor("drivers", () -> device.shows("Иванов И.И."));
        device.command("tap Иванов И.И.");
        device.command("tap Продолжить");
        waitFor("camera ready", () -> device.current() instanceof CameraPreviewWin && device.shows("Снять"));
        // The same capture control takes the picture and then, once "Послать" shows, sends it.
        device.command("tap capture");
        waitFor("picture", () -> device.shows("Послать"));
        device.command("tap capture");
    }

    /** Shift photo: a failed upload is reported; a stored one goes to the dispatcher as @7@<md5>@<driver>. */
    @Test
    public void shiftPhotoUploadFailsThenGoes() throws Exception {
        loggedIn();
        photograph();
        waitFor("upload failure", () -> device.shows("Произошла ошибка во время отправки файла."));

        startWeb();
        device.command("tap Назад");
        photograph();
        waitFor("uploaded", () -> device.shows("Фотография успешно отправлена на сервер"));
        // BigInteger with signum 1 reads the digest as positive, and %032x pads it back to 32 hex
        // digits when it starts with zero bytes.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(web.uploads.get(0))));
        waitFor("shift message", () -> received(TextMessagePacket.class, t -> t.destination == -1
                && t.text.equals("@7@" + md5 + "@Иванов И.И.") && t.packetId != 0) != null);
        // Only the second attempt may have stored an upload.
        assertEquals(1, web.uploads.size());
    }
}

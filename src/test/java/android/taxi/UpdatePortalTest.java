/*
 * Boots the app from a properties file on external storage and checks the URLs its web view loads
 * for news and the portal. It then sets the server's updateVersion so that saving the settings
 * logs in again and downloads Taxi.apk. A server "update" command, with the web side's
 * currentVersion set, must show an "@" answer. Finally, clearing updateVersion makes the next save
 * delete the file.
 */
package android.taxi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.taxi.activities.WebBrowserWin;
import android.webkit.WebView;

import java.io.File;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.elite.client.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class UpdatePortalTest extends AppTestCase {

    private String page() {
        // This is the URL the current screen's webview last loaded, as recorded by Robolectric's
        // shadow.
        return shadowOf((WebView) device.current().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The news and portal URLs; an update offered at login is downloaded and offered; "@" answers are shown; a later login removes it. */
    @Test
    public void portalUpdateAndMessage() throws Exception {
        startWeb();
        // The file is written before boot so that the first login uses its call id, password and
        // city.
        try (java.io.FileWriter w = new java.io.FileWriter(new File(android.os.Environment.getExternalStorageDirectory(), "elite.properties"))) {
            w.write("callId=101\npassword=1234\ncityId=201\nphone=89001112233\n");
        }
        device.boot();
        assertTrue(device.current() instanceof WebBrowserWin);
        // Any of the three node hosts is accepted.
        assertTrue(page(), page().matches("http://node0[123].example/drivers/breakingnews.php\\?callid=101&passwd=157765"));
        device.command("tap Стоянки");
        waitFor("parkings", () -> device.shows("Центр/0", false));
        device.command("tap Меню");
        device.command("tap news");
        waitFor("portal", () -> device.current() instanceof WebBrowserWin);
        assertTrue(page(), page().matches("http://node0[123].example/drivers/\\?callid=101&passwd=157765"));

        // The downloaded update is expected in the app's files folder under this name.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Taxi.apk");
        server.updateVersion = "a2.0";
        device.command("tap Стоянки");
        device.command("tap Меню");
        device.command("tap Настройки");
        // Saving the settings logs in again, and that login now carries the offered version.
        device.command("tap Сохранить");
        waitFor("downloaded", apk::exists);
        waitFor("install offered", () -> device.shows("Продолжить"));

        // The web side reports an older version before the server's update command, and the device
        // must then show the server's answer.
        web.currentVersion = "a1.0";
        server.command("update");
        waitFor("server message", () -> device.shows("Обновление не требуется"));

        // No update is offered now, so the login after the next save must remove the stored file.
        server.updateVersion = null;
        device.command("tap Назад");
        device.command("key back");
        device.command("tap Меню");
        device.command("tap Настройки");
        device.command("tap Сохранить");
        waitFor("removed", () -> !apk.exists());
        assertFalse(apk.exists());
    }
}

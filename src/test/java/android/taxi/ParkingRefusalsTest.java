/*
 * Checks two refusals on the parkings screen. With the GPS provider disabled, registration shows a
 * warning and sends no query 4. With the server stopped, opening a parking shows that no
 * connection is set up.
 */
package android.taxi;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.taxi.events.order.QueryPacket;
import android.taxi.net.ConnectionManager;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class ParkingRefusalsTest extends AppTestCase {

    /** With GPS off registration is refused; with the link down a parking cannot be opened. */
    @Test
    public void gpsOffAndNotConnected() throws Exception {
        loggedIn();
        // The GPS provider is turned off through Robolectric's shadow of the LocationManager,
        // after login.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.command("tap Центр/0");
        device.command("item Регистрация");
        waitFor("gps refusal", () -> device.shows("GPS отключен! Включите GPS и потом отмечайтесь на стоянке!"));
        assertNull(received(QueryPacket.class, q -> q.query == 4));
        device.command("key back");

        server.stop();
        // Pushing lastActivityTime back by 100000 after the server stops is what lets the wait for
        // isConnected to turn false end without waiting in real time.
        ConnectionManager.getInstance().lastActivityTime -= 100000;
        waitFor("link down", () -> !ConnectionManager.getInstance().isConnected());
        device.command("tap Центр/0");
        waitFor("not connected", () -> device.shows("Подключение ещё не установлено."));
    }
}

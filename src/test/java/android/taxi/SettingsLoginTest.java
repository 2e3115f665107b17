/*
 * Starts a fresh install, which opens on the settings screen, and logs in first with a wrong
 * password, then with 1234. The refused login must end the connection and send no query 3. The
 * accepted one must fill the packet store and the tables read from it, such as three tariffs and
 * the RINGTIME option.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.taxi.activities.ParkingsWin;
import android.taxi.activities.SettingsWin;
import android.taxi.events.order.LoginPacket;
import android.taxi.events.order.QueryPacket;
import android.taxi.meter.TariffRegistry;
import android.taxi.net.ConnectionManager;
import android.taxi.util.PacketStore;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class SettingsLoginTest extends AppTestCase {

    /** Fresh install: settings, a wrong password refused, then the right one logs in and fills the tables. */
    @Test
    public void wrongPasswordThenLogin() throws Exception {
        device.boot();
        assertTrue(device.current() instanceof SettingsWin);
        // logIn fills in and saves the settings with the given password; 0000 is the wrong one
        // here.
        logIn("0000");
        waitFor("refusal", () -> device.shows("Неверный позывной или пароль!"));
        waitFor("disconnect", () -> !ConnectionManager.getInstance().isConnected());
        assertNull(received(QueryPacket.class, q -> q.query == 3));

        device.command("key back");
        device.command("tap Настройки");
        // Only the password is retyped. Call sign 101 stays from the first attempt, as the
        // LoginPacket check below shows.
        device.command("type passwd2 1234");
        device.command("tap Сохранить");
        // The wait ends once the packet under byte 31 is stored. The other stored packets and
        // tables are then checked without waiting.
        waitFor("tables", () -> PacketStore.loadPacket((byte) 31) != null);
        LoginPacket login = received(LoginPacket.class, l -> l.password.equals("1234"));
        assertEquals("101", login.callId);
        assertNotNull(PacketStore.loadPacket((byte) 18));
        assertNotNull(PacketStore.loadPacket((byte) 3));
        assertNotNull(PacketStore.loadPacket((byte) 4));
        assertEquals(3, TariffRegistry.tariffs.size());
        assertEquals("20", AppConfig.remoteSettings.get("RINGTIME"));

        device.command("key back");
        waitFor("parkings", () -> device.current() instanceof ParkingsWin && device.shows("Центр/0"));
        // After a good login the parkings screen must not show "Нет связи".
        assertFalse(device.shows("Нет связи"));
    }
}

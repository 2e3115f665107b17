package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.taxi.events.order.LoginPacket;
import android.taxi.events.order.QueryPacket;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.events.order.TripStatusPacket;
import android.taxi.net.ConnectionManager;

import java.io.File;
import java.io.FileWriter;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class ConnectionTest extends AppTestCase {

    /**
     * Counts every login so far, redials included, so the redial check compares the count before
     * and after the drop.
     */
    private int logins() {
        int n = 0;
        for (Object p : server.received) if (p instanceof LoginPacket) n++;
        return n;
    }

    /**
     * elite.properties on the card logs in at the first start; the position goes out, GPS lost and
     * back are reported; a silent link is redialled, and a server that refuses twice gives way to
     * the city's next one.
     */
    @Test
    public void importedCredentialsConnectReportAndRedial() throws Exception {
        // Written before boot so the first start finds it; afterwards the file must be gone and no
        // plain password may be left under passwd2.
        File props = new File(Environment.getExternalStorageDirectory(), "elite.properties");
        try (FileWriter w = new FileWriter(props)) {
            w.write("callId=101\npassword=1234\ncityId=201\nphone=89001112233\n");
        }
        device.boot();
        waitFor("login", () -> received(QueryPacket.class, q -> q.query == 3) != null);
        assertEquals(101, AppConfig.callId);
        assertFalse(props.exists());
        assertNull("no plain password beside the encrypted one", android.preference.PreferenceManager
                .getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).getString("passwd2", null));

        device.command("gps 43.7973 131.9518 20 5");
        waitFor("fix", () -> TaxiAppController.getValidCoord() != null);
        // Called directly, so the report goes out without waiting for its timer.
        TaxiAppController.sendPeriodicUpdate();
        waitFor("position", () -> received(TripStatusPacket.class, t -> Math.abs(t.trip.lat - 43.7973) < 1e-6) != null);

        // The server sends the timeout in seconds and the app keeps it in milliseconds, so "1"
        // becomes 1000. The two-second wait that follows makes the fix older than that.
        server.option("COORDTIMEOUT", "1");
        waitFor("fix timeout", () -> AppConfig.coordTimeout == 1000);
        device.command("wait 2");
        TaxiAppController.sendPeriodicUpdate();
        // Both GPS notices are text messages with destination -1.
        waitFor("lost", () -> received(TextMessagePacket.class, t -> t.destination == -1 && t.text.equals("GPS потерян")) != null);
        assertTrue(ShadowToast.showedToast("Нет сигнала GPS!"));
        device.command("gps 43.7973 131.9518 20 5");
        waitFor("fix again", () -> TaxiAppController.getValidCoord() != null);
        TaxiAppController.sendPeriodicUpdate();
        waitFor("restored", () -> received(TextMessagePacket.class, t -> t.destination == -1 && t.text.equals("GPS восстановлен")) != null);

        int before = logins();
        server.dropAll();
        // Moving the last activity time back 100 s makes the link look silent, so the manager
        // redials without real waiting.
        ConnectionManager.getInstance().lastActivityTime -= 100000;
        waitFor("redial", () -> logins() > before);

        // With the server stopped every dial is refused, and a change of serverIndex shows the app
        // moved on to the next server.
        int index = AppConfig.serverIndex;
        server.stop();
        ConnectionManager.getInstance().lastActivityTime -= 100000;
        waitFor("next server", () -> AppConfig.serverIndex != index);
    }
}

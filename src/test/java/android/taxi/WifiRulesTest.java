package android.taxi;

import static org.junit.Assert.assertTrue;

import android.taxi.events.order.TypedIdPacket;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class WifiRulesTest extends AppTestCase {

    /**
     * With WIFILOSTUNREGISTER a link lost after a move to another Wi-Fi leaves the parking; with
     * WIFICONNPROHIBITED the redial on Wi-Fi is refused. Both options come with the login, so the
     * first connection, made before them, goes through.
     */
    @Test
    public void wifiChangeLeavesTheParkingAndWifiIsRefused() throws Exception {
        server.options.put("WIFILOSTUNREGISTER", "1");
        server.options.put("WIFICONNPROHIBITED", "1");
        device.boot();
        device.command("wifi AA:AA:AA:AA:AA:01");
        logIn("1234");
        waitFor("tables", () -> android.taxi.util.PacketStore.loadPacket((byte) 31) != null);
        device.command("key back");
        device.command("tap Центр/0");
        device.command("item Регистрация");
        // The status's acknowledgement is the last write on the link before it drops.
        waitFor("registered", () -> TaxiAppController.parkNo == 1 && server.received.get(server.received.size() - 1) instanceof TypedIdPacket);
        server.dropAll();
        device.command("wait 1");
        device.command("wifi AA:AA:AA:AA:AA:02");
        for (int i = 0; i < 3; i++) { // the timer's updates go out on the lost link until a write fails
            TaxiAppController.sendPeriodicUpdate();
            device.command("wait 1");
        }
        waitFor("left", 40, () -> device.shows("Вы сняты со стоянки, т.к. разорвано WiFi-подключение"));
        assertTrue(AppConfig.isRequireUnregister());
        waitFor("refused", 40, () -> device.shows("Запрещено работать на WiFi-подключении", false));
    }
}

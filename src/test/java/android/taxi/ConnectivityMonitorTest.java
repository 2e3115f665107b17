/*
 * Checks which network and GPS switches take the driver off a parking. Each round registers on
 * "Центр/0", flips a switch on the device, and waits for the unregister request, the notice and a
 * parkNo other than 1. Switches flipped while off a parking, or while a connection remains, must
 * send nothing.
 */
package android.taxi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.taxi.events.order.QueryPacket;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class ConnectivityMonitorTest extends AppTestCase {

    /**
     * The test takes query 4 with placeId -1 as the unregister request.
     */
    private QueryPacket unregister() {
        return received(QueryPacket.class, q -> q.query == 4 && q.placeId == -1);
    }

    private void register() throws Exception {
        device.command("tap Центр/0");
        device.command("item Регистрация");
        waitFor("registered", () -> TaxiAppController.parkNo == 1);
        // Cleared so the next unregister() looks only at packets sent after this registration and
        // cannot find the previous round's request.
        server.received.clear();
    }

    private void leaves(String why) throws Exception {
        waitFor("unregister", () -> unregister() != null);
        waitFor(why, () -> device.shows(why));
        device.command("tap Назад");
        // Waiting until parkNo is no longer 1 makes the next register() start off the parking.
        waitFor("left", () -> TaxiAppController.parkNo != 1);
    }

    /**
     * While on a parking, airplane mode, mobile data off with no connection, Wi-Fi off with data
     * off and GPS off each leave it; switches that leave a connection, or come off a parking, do not.
     */
    @Test
    public void switchesThatLeaveTheParking() throws Exception {
        loggedIn();
        // A fix arrives first, so GPS is already on before the switches are flipped.
        device.command("gps 43.7973 131.9518 0 5");
        device.command("airplane on");
        device.command("airplane off");
        device.command("wait 1");
        // Airplane mode was toggled before any registration, so no unregister may exist.
        assertNull("not on a parking", unregister());

        register();
        device.command("airplane on");
        leaves("Вы сняты со стоянки, т.к. отключили Интернет!");
        device.command("airplane off");
        register();
        device.command("data off");
        leaves("Вы сняты со стоянки, т.к. отключили Интернет!");
        device.command("data on");
        register();
        device.command("wifi on");
        device.command("data off");
        // The pause gives the monitor time to react before the absence is asserted.
        device.command("wait 2");
        assertNull("Wi-Fi still connected", unregister());
        // Once Wi-Fi is off with data already off, no connection is left.
        device.command("wifi off");
        leaves("Вы сняты со стоянки, т.к. отключили Интернет!");
        device.command("data on");
        register();
        device.command("gps off");
        leaves("Вы сняты со стоянки, т.к. отключили GPS!");
        assertTrue(ShadowToast.showedToast("GPS DISABLED"));
        device.command("gps on");
        // Waited for rather than asserted, since the toast appears only after the device is
        // pumped.
        waitFor("GPS back", () -> ShadowToast.showedToast("GPS ENABLED"));
    }
}

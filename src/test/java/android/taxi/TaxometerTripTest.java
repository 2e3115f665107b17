package android.taxi;

import static org.junit.Assert.assertEquals;

import android.taxi.events.order.TripEndPacket;
import android.taxi.events.order.TripInfoPacket;
import android.taxi.services.TaxometerService;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class TaxometerTripTest extends AppTestCase {

    /** A free ride on the city tariff: boarding plus 222 m at 20 р./km, rounded to 5 р. by TAXROUND; a pause bills nothing. */
    @Test
    public void tripStartMeterEnd() throws Exception {
        loggedIn();
        device.command("gps 43.7973 131.9518 0 5");
        startTrip("Город");
        waitFor("trip start", () -> received(TripInfoPacket.class, t -> t.tariffId == 1) != null);
        drive(43.7973, 131.9518, 20);
        waitFor("distance", () -> device.shows("Расстояние: 0,222 км"));
        device.command("tap Пауза");
        for (int i = 21; i <= 25; i++) { // moved while paused: not billed
            device.command(String.format(java.util.Locale.US, "gps %.6f 131.9518 40 5", 43.7973 + 0.0001 * i));
            device.command("wait 1");
        }
        device.command("tap Продолжить");
        device.command("wait 2");
        device.command("tap Пауза");
        device.command("tap Закончить");
        waitFor("trip end", () -> received(TripEndPacket.class, t -> true) != null);
        TripEndPacket end = received(TripEndPacket.class, t -> true);
        assertEquals(105, end.amount);
        assertEquals(222, end.length);
        waitFor("acknowledged", () -> android.taxi.util.PacketStore.loadPacket((byte) 26) == null);
        // the system restarts the sticky meter service after its process was killed: no intent
        ServiceController<TaxometerService> restarted = Robolectric.buildService(TaxometerService.class).create();
        restarted.get().onStartCommand(null, 0, 1);
        restarted.destroy();
    }
}

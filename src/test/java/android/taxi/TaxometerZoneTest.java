package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.taxi.events.order.TextMessagePacket;
import android.taxi.events.order.TripEndPacket;
import android.taxi.events.order.TripInfoPacket;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class TaxometerZoneTest extends AppTestCase {

    /**
     * The zone-route tariff: zones from the web stand-in, a drive from zone 1 into zone 2 (130 р.
     * by the rate schedule, route from term_route), a marked waypoint (the stop after it adds the
     * least detour fee, 10 р.), the summary, the sum spoken with the waypoint count, and the trip
     * log after the end.
     */
    @Test
    public void zoneRouteTripWithWaypoint() throws Exception {
        startWeb();
        server.options.put("TESTCALLID", "<101>");
        loggedIn();
        waitFor("zones", () -> ShadowToast.showedToast("тарифные зоны обновлены"));
        device.command("gps 43.808279 131.951753 0 5"); // zone 1, 120 m short of zone 2
        startTrip("По зонам");
        waitFor("trip start", () -> received(TripInfoPacket.class, t -> t.tariffId == 3) != null);
        assertFalse("waypoint held back after the start", device.current().findViewById(ru.elite.client.R.id.mark_waypoint).isEnabled());
        drive(43.808279, 131.951753, 20);
        waitFor("zone 2 price", () -> device.shows("130"));
        assertTrue(web.termLogs.isEmpty());
        device.command("tap Заезд");
        waitFor("waypoint", () -> device.shows("Заездов: 1, Ожидание 0 р."));
        waitFor("detour fee", () -> device.shows("140"));
        device.command("tap Пауза");
        device.command("tap Закончить");
        waitFor("trip end", () -> received(TripEndPacket.class, t -> true) != null);
        assertEquals(140, received(TripEndPacket.class, t -> true).amount);
        assertTrue(received(TextMessagePacket.class, t -> t.destination == -1 && t.text.startsWith("130 р. / 10 р.")) != null);
        waitFor("amount spoken", () -> device.sounds.size() >= 4 && device.sounds.subList(device.sounds.size() - 4, device.sounds.size())
                .equals(java.util.List.of("n100", "n40", "rubls", "taxometer_s_1_zaezdom")));
        waitFor("trip log", () -> !web.termLogs.isEmpty());
        assertTrue(web.termLogs.get(0).contains("\"type\":1"));
    }
}

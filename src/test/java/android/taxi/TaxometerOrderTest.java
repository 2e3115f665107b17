/*
 * Walks a logged-in device through one fixed-price order, from its assignment to the trip end. It
 * checks both what the screen shows and which packets the server received. Each command waits for
 * a visible text or a received packet before the next one is sent, so the commands follow the
 * app's own order of screens.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.taxi.activities.TaxometrWin;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.events.order.TripEndPacket;
import android.taxi.events.order.TripInfoPacket;
import android.view.View;

import host.DispatchServer;
import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.elite.client.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class TaxometerOrderTest extends AppTestCase {

    /**
     * A fixed-price order offering one tariff: the meter opens from the order with the GPS title,
     * starts at once, holds back and menu, sends the alarm, and ends at the fixed price, which
     * clears the order.
     */
    @Test
    public void fixedPriceOrderTripWithAlarm() throws Exception {
        server.options.put("TESTCALLID", "<101>"); // a trip of 100 m or 30 s counts as done
        loggedIn();
        device.command("gps 43.7973 131.9518 0 5 7");
        // The JSON amount of 250 is the fixed price: the order line must show it as "Ленина 1/250
        // р.", and the trip end must carry it.
        DispatchServer.Job job = server.addOrder(1, false, "Ленина 1", "Мира 5", "", "{\"a\":1,\"amount\":250}");
        // The order offers only tariff 1, so the trip start below is expected to name tariff 1.
        job.tariffs = "1";
        // 600 is the same value Console's assign command uses when no count is given; that command
        // multiplies its count by 60.
        server.assign(server.sessions.get(0), job, 600);
        waitFor("order", () -> device.shows("Ленина 1/250 р."));
        device.command("tap Таксометр");
        waitFor("GPS title", () -> device.shows("GPS Точн: 5.0 м, Сп: 7/7 [ХОР]"));
        device.command("tap Поехали");
        // The packet's orderId is matched against job.pos.order.priority, which is the number the
        // server prints when it creates the order.
        waitFor("trip start", () -> received(TripInfoPacket.class, t -> t.tariffId == 1 && t.orderId == job.pos.order.priority) != null);
        device.command("key back");
        device.command("key menu");
        // Neither back nor menu may leave the meter, so after both keys the current screen must
        // still be TaxometrWin.
        assertTrue(device.current() instanceof TaxometrWin);
        assertEquals(View.VISIBLE, device.current().findViewById(R.id.LogoImage).getVisibility());
        drive(43.7973, 131.9518, 20);
        device.command("tap Тревога");
        waitFor("countdown", () -> device.shows("Тревога (2)"));
        // Tapping right while the countdown runs sends the alarm as a text message to destination
        // 0.
        device.command("tap right");
        waitFor("alarm", () -> received(TextMessagePacket.class, t -> t.destination == 0 && "Тревога!!!".equals(t.text)) != null);
        device.command("tap Пауза");
        device.command("tap Закончить");
        waitFor("trip end", () -> received(TripEndPacket.class, t -> true) != null);
        TripEndPacket end = received(TripEndPacket.class, t -> true);
        // The end carries the order's fixed 250, not a metered fare, and ending the trip leaves no
        // current order.
        assertEquals(250, end.amount);
        assertEquals(1, end.endStatus);
        assertNull(OrderManager.getOrder());
    }
}

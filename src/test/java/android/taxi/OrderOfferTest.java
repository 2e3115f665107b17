/*
 * Offers an order from the test server and follows the app's answer: the ring on the order screen,
 * a single OrderReplyPacket, the switch to the current order, and a second offer that arrives
 * while an order is current. replies counts over everything the server has received, so the check
 * for exactly one reply shows that two taps in a row send only one.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.taxi.activities.OrderWin;
import android.taxi.events.order.ConfirmOrdersPacket;
import android.taxi.events.order.OrderReplyPacket;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.services.NewOrderService;

import java.util.List;

import host.DispatchServer;
import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class OrderOfferTest extends AppTestCase {

    /**
     * Counts every OrderReplyPacket received so far; the list is never cleared in this test.
     */
    private int replies() {
        int n = 0;
        for (Object p : server.received) if (p instanceof OrderReplyPacket) n++;
        return n;
    }

    /** An offer rings on the order screen; one answer sends one reply; the assigned order opens; a later offer is only reported. */
    @Test
    public void answerOnceThenBusy() throws Exception {
        loggedIn();
        DispatchServer.Job job = server.addOrder(1, false, "Ленина 1", "Мира 5", "", null);
        server.offer(List.of(job));
        waitFor("offer", () -> device.current() instanceof OrderWin && device.current().getTitle().equals("Новый заказ"));
        waitFor("offer confirmed", () -> received(ConfirmOrdersPacket.class, c -> true) != null);
        // No back button may show while the offer rings.
        assertFalse(device.shows("Назад"));
        // Two answers are tapped in a row. Only the first, 3 minutes, may become a reply, as the
        // reply value 3 checked below shows.
        device.command("tap 3 мин");
        device.command("tap 5 мин");
        waitFor("current order", () -> device.current() instanceof OrderWin && device.shows("Ленина 1/==> Мира 5")
                && device.current().getTitle().equals("Текущий заказ"));
        assertEquals(1, replies());
        OrderReplyPacket reply = received(OrderReplyPacket.class, r -> true);
        // The reply names the order by its priority field.
        assertEquals(job.pos.order.priority, reply.orderId);
        assertEquals(3, reply.reply);
        waitFor("ring over", () -> !NewOrderService.running);

        // While an order is current, the second offer is not shown. The app reports it to
        // destination -2 and still confirms it, making two ConfirmOrdersPackets in all, and the
        // ring service stays off.
        server.offer(List.of(server.addOrder(2, false, "Садовая 3", "", "", null)));
        waitFor("reported", () -> received(TextMessagePacket.class, t -> t.destination == -2
                && t.text.contains("New order arived when program in CurrentOrder mode")) != null);
        waitFor("confirmed", () -> server.received.stream().filter(p -> p instanceof ConfirmOrdersPacket).count() == 2);
        assertFalse(NewOrderService.running);
    }
}

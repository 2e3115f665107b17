/*
 * Takes an assigned order through its waiting sub-states, driven by the GPS arrival, by system
 * messages from the server and by the driver's buttons. reported waits for the code the app sends
 * back; system sends a code and waits for the text it shows. After the dispatcher clears the order
 * with "@2", a second order is refused the same way. The last-order menu then lists that refused
 * order and opens it read-only.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.taxi.activities.OrderWin;
import android.taxi.activities.OrdersWin;
import android.taxi.activities.ParkingsWin;
import android.taxi.activities.WebBrowserWin;
import android.taxi.events.order.OrderInfoPacket;
import android.taxi.events.order.QueryPacket;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.events.order.TripStatusPacket;
import android.taxi.util.PacketStore;

import host.DispatchServer;
import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class OrderSubStateTest extends AppTestCase {

    /**
     * Waits until the app has sent exactly this code as text to destination -1; the code also
     * names the wait.
     */
    private void reported(String code) throws Exception {
        waitFor(code, () -> received(TextMessagePacket.class, t -> t.destination == -1 && code.equals(t.text)) != null);
    }

    /**
     * Sends a text from destination -1 and waits until the device shows the given text.
     */
    private void system(String text, String shown) throws Exception {
        server.message(-1, text, 0);
        waitFor(shown, () -> device.shows(shown));
    }

    /** The assigned order through its sub-states as the driver and the dispatcher move it, then the last order. */
    @Test
    public void subStatesThenLastOrder() throws Exception {
        // Options are put on the server before loggedIn so they are already set when the app logs
        // in.
        server.options.put("NOTCOMINGTIME", "0");
        server.options.put("NOTCOMINGAGAINTIME", "0");
        server.options.put("CALLOFFORDERTIME", "0");
        loggedIn();
        DispatchServer.Job job = server.addOrder(1, false, "Ленина 1", "Мира 5", "", null);
        // Assigned with 300, the countdown is expected to read 4:59 once shown, one second in.
        server.assign(server.sessions.get(0), job, 300);
        waitFor("current order", () -> device.current() instanceof OrderWin && device.shows("До подачи 4:59", false));
        // The assigned order is also stored: the packet loaded under byte 27 has to carry this
        // order's priority.
        OrderInfoPacket stored = (OrderInfoPacket) PacketStore.loadPacket((byte) 27);
        assertEquals(job.pos.order.priority, stored.order.priority);

        // Putting the GPS at the order's point brings the arrival: a TripStatusPacket with status
        // 2, then the waiting text.
        device.command("gps " + job.pos.latitude + " " + job.pos.longitude + " 0 5");
        waitFor("arrival", () -> received(TripStatusPacket.class, t -> t.status == 2) != null);
        waitFor("on place", () -> device.shows("На месте, ждём подтверждения"));
        system("@6@1", "Клиент оповещён");
        device.command("tap Клиент не выходит");
        reported("@6@2");
        system("@6@2", "Клиенту перезвонили");
        device.command("tap Не выходит повторно");
        reported("@6@4");
        system("@6@4", "Клиенту перезвонили повторно");
        system("@5", "Можно отказаться от заказа");
        // After "@5" the sub-state in preferences reads "CallOffOrder", and the refusal then sends
        // "@6@3".
        assertEquals("CallOffOrder", AppConfig.getPref("orderSubState"));
        device.command("tap Отказаться");
        reported("@6@3");

        // The count of TripStatusPackets is taken before "@3", so the wait can tell a new position
        // report from the ones already sent.
        int positions = (int) server.received.stream().filter(p -> p instanceof TripStatusPacket).count();
        server.message(-1, "@3", 0);
        waitFor("position now", () -> server.received.stream().filter(p -> p instanceof TripStatusPacket).count() > positions);
        server.message(-1, "@2", 0);
        waitFor("order cleared, the screen left", () -> !OrderManager.hasOrder() && device.current() instanceof ParkingsWin);

        server.assign(server.sessions.get(0), server.addOrder(2, false, "Садовая 3", "", "", null), 300);
        waitFor("second order", () -> device.shows("Садовая 3", false));
        // Here "@5" comes straight after the assignment and shows a different text than it did
        // after the call-backs above.
        system("@5", "Клиенту не дозвонились");
        device.command("tap Отказаться");
        server.message(-1, "@2", 0);
        waitFor("cleared again", () -> !OrderManager.hasOrder());

        // The last-order item sends query 6 and lists the refused second order. Opened from there
        // it is read-only, with no answer buttons such as "3 мин", and Карта opens a web page.
        device.command("wait 1");
        device.command("key menu");
        device.command("tap Последний заказ");
        waitFor("last order", () -> device.current() instanceof OrdersWin && device.shows("Садовая 3", false));
        assertNotNull(received(QueryPacket.class, q -> q.query == 6));
        device.command("tap Садовая 3");
        waitFor("read-only", () -> device.current() instanceof OrderWin && device.current().getTitle().equals("Последний заказ"));
        assertFalse(device.shows("3 мин"));
        device.command("tap Карта");
        waitFor("order map page", () -> device.current() instanceof WebBrowserWin);
    }
}

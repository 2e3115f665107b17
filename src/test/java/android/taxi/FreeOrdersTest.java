package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.taxi.activities.MapWin;
import android.taxi.activities.OrderWin;
import android.taxi.activities.OrdersWin;
import android.taxi.data.OrderPos;
import android.taxi.events.order.OrderReplyPacket;
import android.taxi.events.order.QueryPacket;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.elite.client.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class FreeOrdersTest extends AppTestCase {

    /**
     * Valid only while a MapWin is current; the cast fails on any other screen.
     */
    private GoogleMap map() {
        MapWin win = (MapWin) device.current();
        return ((SupportMapFragment) win.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Free orders of a parking, on the map, one opened from its marker; then a pre-order taken from the list. */
    @Test
    public void freeOrdersMapAndPreOrders() throws Exception {
        server.addOrder(1, false, "Ленина 1", "Мира 5", "", null);
        server.addOrder(2, false, "Садовая 3", "", "", null);
        // The third order is flagged true and is the one the pre-order list must show.
        server.addOrder(-1, true, "Вокзальная 7", "", "", null);
        loggedIn();
        device.command("tap Центр/0 - 1");
        device.command("item Свободные заказы");
        waitFor("orders", () -> device.current() instanceof OrdersWin && device.shows("Ленина 1", false));
        // The parking's list is asked for as query 16 with that parking's id.
        assertNotNull(received(QueryPacket.class, q -> q.query == 16 && q.placeId == 1));
        // The app's icon tapped again reopens the list, and the new window gets the orders.
        device.command("launch");
        waitFor("orders reopened", () -> device.current() instanceof OrdersWin && device.shows("Ленина 1", false));

        // Back on the parking screen, the list of all free orders must hold orders from both
        // parkings.
        device.command("key back");
        device.command("tap Вокзал/0 - 1");
        device.command("item Все свободные заказы");
        waitFor("all orders", () -> device.shows("Садовая 3", false) && device.shows("Ленина 1", false));
        device.command("tap На карте");
        // The wait ends only once the map carries the order's marker, so the marker command has
        // something to tap.
        waitFor("map", () -> device.current() instanceof MapWin && map().describe().contains("marker: Садовая 3"));
        device.command("marker Садовая 3");
        waitFor("order", () -> device.current() instanceof OrderWin);
        // OrderWin receives the chosen order as the "orderpos" extra, which shows the marker
        // opened the right one.
        OrderPos opened = device.current().getIntent().getParcelableExtra("orderpos");
        assertEquals("Садовая 3", opened.order.fromAddress);

        device.command("key menu");
        device.command("tap Предварительные заказы");
        waitFor("pre-orders", () -> device.shows("Вокзальная 7", false));
        // The pre-order list is asked for as query 17.
        assertNotNull(received(QueryPacket.class, q -> q.query == 17));
        device.command("tap Вокзальная 7");
        waitFor("pre-order opened", () -> device.current() instanceof OrderWin);
        // The reply's orderId is matched against this priority field of the opened pre-order.
        int preOrder = ((OrderPos) device.current().getIntent().getParcelableExtra("orderpos")).order.priority;
        device.command("tap 3 мин");
        // Tapping "3 мин" must send reply 3 for that order.
        waitFor("taken", () -> received(OrderReplyPacket.class, r -> r.orderId == preOrder && r.reply == 3) != null);
    }
}

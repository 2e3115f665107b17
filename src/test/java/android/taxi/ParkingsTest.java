package android.taxi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.taxi.activities.CarListWin;
import android.taxi.activities.ParkingsWin;
import android.taxi.events.order.QueryPacket;

import host.DispatchServer;
import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class ParkingsTest extends AppTestCase {

    /** Register on a parking, see the queue place and the free orders, list its cars, leave; the status titles the screen; a shorter list. */
    @Test
    public void registerListCarsAndLeave() throws Exception {
        loggedIn();
        server.addOrder(1, false, "Ленина 1", "", "", null);
        device.command("tap Центр/0");
        device.command("item Регистрация");
        waitFor("queue place", () -> device.shows("Центр/1 (1) - 1"));
        assertNotNull(received(QueryPacket.class, q -> q.query == 4 && q.placeId == 1));

        device.command("tap Центр/1 (1) - 1");
        device.command("item Список автомобилей");
        waitFor("car list", () -> device.current() instanceof CarListWin && device.shows("101"));
        assertNotNull(received(QueryPacket.class, q -> q.query == 9 && q.placeId == 1));
        // The app's icon tapped again reopens the list, and the new window gets the cars.
        device.command("launch");
        waitFor("car list reopened", () -> device.current() instanceof CarListWin && device.shows("101"));

        device.command("tap Назад");
        waitFor("back to the parkings", () -> device.current() instanceof ParkingsWin);
        device.command("tap Центр/1 (1) - 1");
        device.command("item Сняться");
        waitFor("left", () -> device.shows("Центр/0 - 1"));
        assertNotNull(received(QueryPacket.class, q -> q.query == 4 && q.placeId == -1));

        server.status(3);
        waitFor("status title", () -> device.current().getTitle().equals("Заморожен"));

        // A shorter parking list leaves no button of a parking that is gone.
        server.parkings.removeIf(p -> p.id >= 3);
        server.parkings.add(new DispatchServer.Parking(5, "Порт", 43.8, 131.9));
        server.status(0);
        waitFor("new list", () -> device.shows("Порт", false));
        device.command("tap Аэропорт/0");
        assertFalse(device.shows("Аэропорт/0"));
    }
}

/*
 * Lets an offer ring out unanswered. With RINGTIME at 2, the app replies -1 for that order, goes
 * back to the parkings showing the frozen notice, and turns off the free-order list.
 */
package android.taxi;

import static org.junit.Assert.assertFalse;

import android.taxi.activities.ParkingsWin;
import android.taxi.events.order.OrderReplyPacket;

import java.util.List;

import host.DispatchServer;
import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class OrderTimeoutTest extends AppTestCase {

    /** An unanswered offer replies -1 when the ring time runs out, hides free orders and says "frozen". */
    @Test
    public void unansweredOfferTimesOut() throws Exception {
        // A short ring time keeps the wait brief. Like other server options, it is put before
        // loggedIn.
        server.options.put("RINGTIME", "2");
        loggedIn();
        DispatchServer.Job job = server.addOrder(1, false, "Ленина 1", "", "", null);
        server.offer(List.of(job));
        waitFor("reply -1", () -> received(OrderReplyPacket.class, r -> r.orderId == job.pos.order.priority && r.reply == -1) != null);
        waitFor("frozen", () -> device.current() instanceof ParkingsWin && device.shows("Вы заморожены."));
        assertFalse(AppConfig.isShowFreeOrder());
    }
}

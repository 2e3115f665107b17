/*
 * Adds parkings 5 to 15 to the server's list before login and pages through them. П11 is the last
 * on the first page beside the "Следующий" cell, П12 to П15 fill the second page, and tapping on
 * from there wraps back to the first.
 */
package android.taxi;

import static org.junit.Assert.assertFalse;

import host.DispatchServer;
import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class ParkingPagingTest extends AppTestCase {

    /** More parkings than one page holds: the last cell pages on, and wraps back to the first page. */
    @Test
    public void pagesThroughParkings() throws Exception {
        // Eleven more parkings, enough to need a second page.
        for (int i = 5; i <= 15; i++) server.parkings.add(new DispatchServer.Parking(i, "П" + i, 43.8, 131.9));
        loggedIn();
        waitFor("first page", () -> device.shows("П11/0") && device.shows("Следующий"));
        assertFalse(device.shows("П12/0"));
        device.command("tap Следующий");
        waitFor("second page", () -> device.shows("П12/0") && device.shows("П15/0"));
        assertFalse(device.shows("П11/0"));
        device.command("tap Следующий");
        waitFor("first page again", () -> device.shows("П11/0"));
    }
}

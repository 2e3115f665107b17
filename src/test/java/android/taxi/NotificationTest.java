/*
 * Checks that tapping the foreground notification of MainService and a repeated launch each bring
 * the main menu back as a new activity. reopened compares the current activity with one captured
 * earlier, so each capture has to happen before the command that should replace it.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.taxi.activities.MainMenuWin;
import android.taxi.services.MainService;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class NotificationTest extends AppTestCase {

    /**
     * True only when a different MainMenuWin instance is in front and its intent extras have the
     * same keys as the old one's. The values are not compared.
     */
    private boolean reopened(Activity before) {
        Activity now = device.current();
        return now instanceof MainMenuWin && now != before
                && now.getIntent().getExtras().keySet().equals(before.getIntent().getExtras().keySet());
    }

    /** The running service's notification, tapped, and a second launch each open the screen in front again, with its extras. */
    @Test
    public void notificationAndSecondLaunchReopenTheScreen() throws Exception {
        loggedIn();
        Notification n = shadowOf(MainService.getInstance()).getLastForegroundNotification();
        assertEquals("Такси Элит", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        device.command("tap Меню");
        Activity menu = device.current();
        device.command("notification tap");
        waitFor("reopened", () -> reopened(menu));
        // The captured menu has to be finishing, not merely hidden behind the new one.
        assertTrue(menu.isFinishing());
        Activity again = device.current();
        device.command("launch");
        waitFor("second launch", () -> reopened(again));
    }
}

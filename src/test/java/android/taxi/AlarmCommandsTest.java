/*
 * Checks the alarm from the menu and the app's replies to server text commands. The test boots and
 * logs in, runs the alarm once with a cancelling tap and once without, and then sends each command
 * through the dispatch server.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.taxi.events.order.StringPacket;
import android.taxi.events.order.TextMessagePacket;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class AlarmCommandsTest extends AppTestCase {

    /**
     * Matches on a prefix, so a reply counts even when it carries more text after the expected
     * words.
     */
    private void answers(String command, String reply) throws Exception {
        server.command(command);
        waitFor(command, () -> received(StringPacket.class, s -> s.text.startsWith(reply)) != null);
    }

    /** The alarm cancelled sends nothing, confirmed sends "Тревога!!!"; type-39 commands get their replies. */
    @Test
    public void alarmAndServerCommands() throws Exception {
        loggedIn();
        device.command("tap Меню");
        device.command("tap alarm");
        // Either countdown value is accepted, because pumping may first catch the screen after one
        // second has already passed.
        waitFor("countdown", () -> device.shows("Тревога (3)", false) || device.shows("Тревога (2)", false));
        device.command("tap alarm");
        assertEquals("Назад", ((android.widget.Button) device.current().findViewById(ru.elite.client.R.id.back)).getText().toString());
        device.command("tap back");
        // Checked at once after the cancel, so it proves nothing went out while the cancelled
        // countdown was running.
        assertNull(received(TextMessagePacket.class, t -> "Тревога!!!".equals(t.text)));
        device.command("tap Меню");
        // This run has no cancelling tap, so the alarm text must reach the server with destination
        // 0.
        device.command("tap alarm");
        device.command("tap back");
        waitFor("alarm", () -> received(TextMessagePacket.class, t -> t.destination == 0 && "Тревога!!!".equals(t.text)) != null);

        answers("ping", "pong");
        answers("version", "1.0");
        answers("tariffs", "Tariffs size = 3");
        answers("packetsToSend", "Packets size = 0");
        answers("curorder", "Not on order");
        answers("packet confirm 5 19", "Подтвердил пакет с id = 5 и типом 19");
        // Any text the app does not know gets "Не понимаю".
        answers("что это", "Не понимаю");
    }
}

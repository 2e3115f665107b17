/*
 * Exercises the messages screens of a logged-in app: a standard message from the list, a free
 * message whose recipient field is checked, a message pushed by the server and answered, and the
 * history list. The last steps send coded system messages: one carries a news date into AppConfig,
 * and another with an unknown code makes the app send a query. Each step waits on what the server
 * received or what the device shows, so the steps run strictly in the order written.
 */
package android.taxi;

import static org.junit.Assert.assertNull;

import android.taxi.activities.MessagesHistoryWin;
import android.taxi.activities.StandartMessagesWin;
import android.taxi.events.order.QueryPacket;
import android.taxi.events.order.TextMessagePacket;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class MessagesTest extends AppTestCase {

    /** A standard message by code, a free message past its checks, an incoming one answered, the history. */
    @Test
    public void standardFreeIncomingAndHistory() throws Exception {
        loggedIn();
        device.command("tap Сообщения");
        device.command("tap Еду");
        device.command("tap Да");
        waitFor("standard message", () -> received(TextMessagePacket.class, t -> t.destination == 0 && t.standardMessageCode == 1) != null);

        device.command("tap Сообщения");
        device.command("tap Другое...");
        // A seven-digit recipient brings up the shown warning, and the assertion after it proves
        // the text never reached the server.
        device.command("type toEdit 1234567");
        device.command("type messageEdit Привет");
        device.command("tap send");
        waitFor("call sign check", () -> device.shows("В поле \"Кому\" можно вводить только пять цифр."));
        assertNull(received(TextMessagePacket.class, t -> "Привет".equals(t.text)));
        // After going back the typed text is kept, so only the recipient is retyped; 102 passes
        // the check.
        device.command("tap Назад");
        device.command("type toEdit 102");
        device.command("tap send");
        waitFor("free message", () -> received(TextMessagePacket.class, t -> t.destination == 102 && "Привет".equals(t.text)) != null);

        // The server sends from 102, so the answer screen is titled for that sender and the
        // history lists both an incoming and an outgoing entry with 102.
        server.message(102, "Жду у входа", 0);
        waitFor("incoming", () -> device.shows("Жду у входа"));
        device.command("tap Ответить");
        waitFor("answer list", () -> device.current() instanceof StandartMessagesWin && device.current().getTitle().equals("Ответ для 102"));
        device.command("tap История...");
        waitFor("history", () -> device.current() instanceof MessagesHistoryWin && device.shows("Входящее с 102", false)
                && device.shows("Исходящее на 102", false));
        device.command("tap Входящее с 102");
        waitFor("full text", () -> device.shows("Жду у входа"));

        // The text after "@4@" is expected to end up in AppConfig.lastNewsDate.
        server.message(-1, "@4@2026-12-16", 0);
        waitFor("news date", () -> "2026-12-16".equals(AppConfig.lastNewsDate));
        // A coded TextMessagePacket built with byte 9 is sent directly over the first session,
        // standing for a code the app does not know. The wait expects the app to answer with query
        // 2.
        TextMessagePacket coded = new TextMessagePacket(AppConfig.callId, 0, (byte) 9, 0);
        server.sessions.get(0).send(coded);
        waitFor("unknown code asks", () -> received(QueryPacket.class, q -> q.query == 2) != null);
    }
}

/*
 * Drives the main menu of a logged-in app through the device and server of AppTestCase: each step
 * taps labels on screen, then waitFor polls until the server has received the expected packet or
 * the device shows the expected screen. The steps depend on their order: the shift is closed
 * before registering on a parking, and the exit comes right after the registration, so the exit
 * prompt is checked while registered.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.taxi.activities.MainMenuWin;
import android.taxi.activities.TaxometrWin;
import android.taxi.events.order.LoginPacket;
import android.taxi.events.order.TextMessagePacket;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class MainMenuTest extends AppTestCase {

    /** Menu buttons act: register by GPS, the meter, calling the operator, closing the shift, exit asking while registered, a launch after the exit. */
    @Test
    public void menuButtonsAct() throws Exception {
        loggedIn();
        // The gps command sets the fix that the registerGps message has to echo: its text must
        // carry the same latitude and longitude in the point array.
        device.command("gps 43.797279 131.951753 0 5");
        device.command("tap Меню");
        device.command("tap Отметиться по GPS");
        waitFor("register by GPS", () -> received(TextMessagePacket.class, t -> t.destination == 0
                && t.text.contains("\"action\":\"registerGps\"") && t.text.contains("{\"point\":[43.797279,131.951753]}")) != null);

        device.command("tap Меню");
        device.command("tap Таксометр");
        waitFor("meter", () -> device.current() instanceof TaxometrWin);

        device.command("key back");
        device.command("tap Сообщения");
        device.command("tap Позвонить оператору");
        // The call is checked as a recorded system intent. The wait ends once any intent is
        // recorded and only the first one is inspected, so an earlier intent in this test would
        // break the assertions.
        waitFor("dial", () -> !device.systemIntents.isEmpty());
        assertEquals(Intent.ACTION_CALL, device.systemIntents.get(0).getAction());
        assertEquals("+70000000000", device.systemIntents.get(0).getData().getSchemeSpecificPart());
        device.command("tap Сообщения");
        device.command("tap Закрыть смену");
        device.command("tap Да");
        // Confirming with "Да" has to reach the server as the text "@8" to destination -1.
        waitFor("close shift", () -> received(TextMessagePacket.class, t -> t.destination == -1 && "@8".equals(t.text)) != null);

        device.command("tap Стоянки");
        device.command("tap Центр/0");
        device.command("item Регистрация");
        // Registration is checked through the controller's static parkNo, not through a packet.
        waitFor("registered", () -> TaxiAppController.parkNo == 1);
        device.command("tap Меню");
        device.command("tap Выход");
        waitFor("asks", () -> device.current() instanceof MainMenuWin && device.shows("Действительно выйти? (при выходе вы будете сняты со стоянки)"));

        // The exit ends the link, so the next launch logs in at once.
        device.command("tap Да");
        // The pause lets the exit end the link before the server's record is cleared. Clearing it
        // means any LoginPacket found afterwards can only come from the relaunch.
        device.command("wait 2");
        server.received.clear();
        device.command("launch");
        waitFor("logs in again", () -> received(LoginPacket.class, p -> true) != null);
    }
}

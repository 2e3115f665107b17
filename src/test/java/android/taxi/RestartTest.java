package android.taxi;

import static org.junit.Assert.assertTrue;

import android.taxi.events.order.LoginPacket;

import java.nio.file.Files;

import host.Console;
import host.DispatchServer;

import org.junit.Test;

/** The app's process is ended and started again on its stored data, as the console's restart does. */
public class RestartTest {

    /** A fresh install on the server, logged in as 101; gives the device's state folder. */
    private static String loggedInOnFreshDevice(DispatchServer server) throws Exception {
        String state = Files.createTempDirectory("device").toString();
        server.start(4236);
        Console.startDevice(state);
        for (String line : new String[] {"type callid 101", "type passwd2 1234", "type cityId2 201", "tap Сохранить", "wait 3"})
            Console.send(line);
        return state;
    }

    @Test
    public void restartShowsStoredTablesAndLogsInAgain() throws Exception {
        DispatchServer first = new DispatchServer();
        String state = loggedInOnFreshDevice(first);
        Console.stopDevice();
        first.stop();

        Console.startDevice(state);
        Console.send("key back");
        Console.transcript.clear();
        Console.send("screen");
        assertTrue(Console.transcript.toString(), Console.transcript.contains("  button: Центр/0"));

        DispatchServer second = new DispatchServer();
        second.start(4236);
        Console.send("wait 8");
        Console.stopDevice();
        second.stop();
        boolean loggedIn = false;
        for (Object p : second.received)
            loggedIn |= p instanceof LoginPacket && ((LoginPacket) p).callId.equals("101") && ((LoginPacket) p).password.equals("1234");
        assertTrue("stored call sign and password log in", loggedIn);
    }

    /** A stored current order that the login reply clears (order id 0) is not restored: the driver is back on the parkings. */
    @Test
    public void orderClearedAtLoginIsNotRestored() throws Exception {
        DispatchServer first = new DispatchServer();
        String state = loggedInOnFreshDevice(first);
        first.assign(first.sessions.get(0), first.addOrder(1, false, "Мира 1", "", "", null), 300);
        Console.send("wait 2");
        Console.transcript.clear();
        Console.send("screen");
        assertTrue(Console.transcript.toString(), Console.transcript.get(0).equals("screen: OrderWin \"Текущий заказ\""));
        Console.stopDevice();
        first.stop();

        DispatchServer second = new DispatchServer(); // knows no order: its login reply carries order id 0
        second.start(4236);
        Console.startDevice(state);
        Console.send("wait 6");
        Console.transcript.clear();
        Console.send("screen");
        Console.stopDevice();
        second.stop();
        assertTrue(Console.transcript.toString(), Console.transcript.get(0).startsWith("screen: ParkingsWin"));
    }
}

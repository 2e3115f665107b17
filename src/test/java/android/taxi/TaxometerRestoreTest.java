/*
 * Runs the app in separate device processes through Console against a DispatchServer on port 4236.
 * All of these processes share one state folder. The trip is started in the first run, metered on
 * in a run after a reboot, and ended by a third plain start after its tariff is removed. Every
 * check reads either the screen text printed by "screen" or the packets the server collected.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.taxi.events.order.Packet;
import android.taxi.events.order.TripEndPacket;
import android.taxi.events.order.TripInfoPacket;

import java.nio.file.Files;
import java.util.Locale;

import host.Console;
import host.DispatchServer;

import org.junit.After;
import org.junit.Test;

/** A trip under way and the app's process ended, as the console's restart and reboot do. */
public class TaxometerRestoreTest {
    private final DispatchServer server = new DispatchServer();

    @After
    public void stopServer() {
        // Runs after each test, whether it passed or failed.
        server.stop();
    }

    private static void drive(int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            // Each step moves 0.0001° of latitude, about 11.1 m, so ten steps cover about 0.111
            // km. The speed is 8 per step and capped at 40: steps one to five give 8, 16, 24, 32,
            // 40.
            Console.send(String.format(Locale.US, "gps %.6f 131.9518 %d 5", 43.7973 + 0.0001 * i, Math.min(8 * (i - from + 1), 40)));
            Console.send("wait 1");
        }
    }

    private static String screen() throws Exception {
        // The transcript is cleared first so that it holds only this screen's lines. send returns
        // only after the device reports done, so the whole output has arrived.
        Console.transcript.clear();
        Console.send("screen");
        return Console.transcript.toString();
    }

    private static int cost(String screen) {
        // (?s) lets the dots match across lines, so the whole transcript is replaced by the digits
        // after "text[costValueLabel]: ". If the label is absent, the text stays as it is and
        // parseInt throws.
        return Integer.parseInt(screen.replaceAll("(?s).*text\\[costValueLabel\\]: (\\d+).*", "$1"));
    }

    /**
     * After a reboot the stored snapshot reopens the meter, which goes on metering; once the server
     * has dropped the trip's tariff, the next start closes the trip with a status-0 end at the
     * stored cost. The unacknowledged trip start outlives both restarts in the resend queue.
     */
    @Test
    public void tripSurvivesRestartAndUnknownTariffEnds() throws Exception {
        String state = Files.createTempDirectory("device").toString();
        server.options.put("MONEYREMEMBERTIME", "1");
        // The server never acknowledges packets, so the trip start stays queued on the device and
        // is sent again after each restart.
        server.acks = false;
        server.putTariff(1, "Город", 0, 20000, 30000, 10000);
        server.start(4236);
        Console.startDevice(state);
        for (String line : new String[] {"type callid 101", "type passwd2 1234", "type cityId2 201", "tap Сохранить",
                "wait 3", "key back", "gps 43.7973 131.9518 0 5", "tap Меню", "tap Таксометр", "tap Поехали", "item Город", "wait 2"})
            Console.send(line);
        drive(1, 10);
        Console.send("wait 2");
        int fare = cost(screen());
        assertTrue("metered past the boarding fee: " + fare, fare > 100);
        Console.stopDevice();

        // This is the second run: the same state folder, started by the boot broadcast.
        Console.startDevice(state, true);
        Console.send("wait 3");
        String restored = screen();
        assertTrue(restored, restored.contains("button[right]: Пауза") && restored.contains("Расстояние: 0,1"));
        // The check uses at least, not equal, because metering may have gone on during the
        // restart's waits.
        assertTrue("the fare is restored: " + restored, cost(restored) >= fare);
        drive(11, 20);
        String metered = screen();
        assertTrue(metered, metered.contains("Расстояние: 0,2"));
        // A null name removes tariff 1, as Console's "tariff 1 off" does, and "wait 2" gives the
        // device time to see the change before it stops.
        server.putTariff(1, null, 0, 0, 0, 0);
        Console.send("wait 2");
        Console.stopDevice();

        Console.startDevice(state);
        Console.send("wait 5");
        Console.stopDevice();
        TripEndPacket end = null;
        // The loop keeps the last TripEndPacket received.
        for (Packet p : server.received)
            if (p instanceof TripEndPacket) end = (TripEndPacket) p;
        assertNotNull("status-0 trip end", end);
        assertEquals(0, end.endStatus);
        assertEquals(0, end.amount % 5);
        // Twenty steps in all, about 222 m, so the stored length must exceed 200 m.
        assertTrue(end.length > 200);
        TripInfoPacket start = null;
        int starts = 0;
        for (Packet p : server.received)
            if (p instanceof TripInfoPacket) {
                start = (TripInfoPacket) p;
                starts++;
            }
        // The count is at least three: the first start, and a resend after each of the two
        // restarts.
        assertTrue("the unacknowledged start is sent again after each start", starts >= 3);
        assertTrue("queued packets keep their own ids", end.packetId != start.packetId);
    }
}

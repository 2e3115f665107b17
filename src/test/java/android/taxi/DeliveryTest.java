/*
 * Checks that a trip start the server never acknowledges stays stored under type 26 and is sent
 * again. It also checks that a "packet confirm" server command removes the stored copy and that
 * the app acknowledges the command.
 */
package android.taxi;

import static org.junit.Assert.assertTrue;

import android.taxi.events.order.MultiPacket;
import android.taxi.events.order.TripInfoPacket;
import android.taxi.events.order.TypedIdPacket;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class DeliveryTest extends AppTestCase {

    /**
     * Counts every copy of the packet id, so a resend shows up as a second copy.
     */
    private long sent(int id) {
        return server.received.stream().filter(p -> p instanceof TripInfoPacket && p.packetId == id).count();
    }

    /** With no acknowledgement the trip start stays queued (type 26), goes again after 30 s, and leaves on "packet confirm", which the app acknowledges. */
    @Test
    public void unacknowledgedTripStartIsResentUntilConfirmed() throws Exception {
        // With acknowledgements off the trip start stays in the store.
        server.acks = false;
        loggedIn();
        device.command("gps 43.7973 131.9518 0 5");
        startTrip("Город");
        waitFor("trip start", () -> received(TripInfoPacket.class, t -> true) != null);
        int id = received(TripInfoPacket.class, t -> true).packetId;
        // The stored multi-packet is keyed by packet id.
        MultiPacket stored = (MultiPacket) android.taxi.util.PacketStore.loadPacket((byte) 26);
        assertTrue(stored.getPackets().containsKey(id));
        // Just after the first send nothing is due, so the resend can only come from the delay.
        assertTrue("not due yet", android.taxi.net.ResendQueue.getPacketsToResend(false).isEmpty());
        // 75 seconds instead of the default 20 covers the 30-second resend interval plus the
        // pumping.
        waitFor("resent", 75, () -> sent(id) >= 2);
        server.command("packet confirm " + id + " 19");
        // The whole type-26 entry disappears once its only packet is confirmed.
        waitFor("confirmed", () -> android.taxi.util.PacketStore.loadPacket((byte) 26) == null);
        // A type-39 TypedIdPacket with a nonzero request id is the app's answer to the server
        // command.
        waitFor("the command acknowledged", () -> received(TypedIdPacket.class, a -> a.requestType == 39 && a.requestId != 0) != null);
    }
}

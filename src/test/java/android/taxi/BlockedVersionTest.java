/*
 * Checks that the app stops after a login that the server answers as a blocked version.
 */
package android.taxi;

import static org.junit.Assert.assertNull;

import android.taxi.events.order.LoginPacket;
import android.taxi.events.order.QueryPacket;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class BlockedVersionTest extends AppTestCase {

    /** A blocked version (-4) closes the connection and asks for nothing. */
    @Test
    public void blockedVersionDisconnects() throws Exception {
        // Registered before boot, so the very first login meets the block.
        server.blockedVersions.add("a1.0");
        device.boot();
        logIn("1234");
        waitFor("login", () -> received(LoginPacket.class, l -> true) != null);
        waitFor("disconnect", () -> server.disconnects > 0);
        // No query-3 request may follow the refused login.
        assertNull(received(QueryPacket.class, q -> q.query == 3));
    }
}

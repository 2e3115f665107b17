package android.taxi;

import static org.junit.Assert.fail;

import android.taxi.events.order.Packet;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import host.DispatchServer;
import host.Device;
import host.WebServer;

import org.junit.After;
import org.junit.Before;

/** Boots the app on the console's device host against the dispatch stand-in on its real port. */
public abstract class AppTestCase {
    protected final DispatchServer server = new DispatchServer();
    protected final Device device = new Device();

    @Before
    public void startServer() throws Exception {
        server.start(4236);
    }

    @After
    public void stopServer() {
        server.stop();
        if (web != null) web.stop();
    }

    protected WebServer web;

    /** The web stand-in on the app's own ports. */
    protected void startWeb() throws Exception {
        web = new WebServer(id -> server.drivers.get(id));
        web.start(31184, 80);
    }

    /** Pumps the device until the condition holds, failing after twenty seconds. */
    protected void waitFor(String what, BooleanSupplier condition) throws Exception {
        waitFor(what, 20, condition);
    }

    /** The same, failing after the given seconds. */
    protected void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                device.command("screen");
                fail("timed out waiting for " + what);
            }
            device.pump();
            Thread.sleep(20);
        }
    }

    protected <T extends Packet> T received(Class<T> type, Predicate<T> test) {
        for (Packet p : server.received)
            if (type.isInstance(p) && test.test(type.cast(p))) return type.cast(p);
        return null;
    }

    /** Fresh install, logged in as 101 and back on the parking screen with the server's parkings. */
    protected void loggedIn() throws Exception {
        device.boot();
        logIn("1234");
        waitFor("tables", () -> android.taxi.util.PacketStore.loadPacket((byte) 31) != null);
        device.command("key back");
        waitFor("parkings", () -> device.shows("Центр/0", false));
    }

    /** From the parking screen: the meter opened from the menu and a trip started on that tariff. */
    protected void startTrip(String tariff) throws Exception {
        device.command("tap Меню");
        device.command("tap Таксометр");
        device.command("tap Поехали");
        device.command("item " + tariff);
    }

    /** Fixes a second apart, each 0.0001° (11 m) north, the speed rising 8 km/h a fix up to 40: a track the meter bills. */
    protected void drive(double lat, double lon, int fixes) throws Exception {
        for (int i = 1; i <= fixes; i++) {
            device.command(String.format(java.util.Locale.US, "gps %.6f %.6f %d 5", lat + 0.0001 * i, lon, Math.min(i * 8, 40)));
            device.command("wait 1");
        }
    }

    /** Call sign, password and city typed into the settings screen, then saved. */
    protected void logIn(String password) throws Exception {
        device.command("type callid 101");
        device.command("type passwd2 " + password);
        device.command("type cityId2 201");
        device.command("tap Сохранить");
    }
}

/*
 * Resends packets that still await confirmation by taking them from ResendQueue, either all of
 * them or only those it reports as due, and queuing them on ConnectionManager. One background
 * thread runs the due-only pass every intervalSeconds until the controller stops. Each startThread
 * call, made on every connect, also queues every pending packet at once.
 */
package android.taxi.net;

import android.os.SystemClock;
import android.taxi.TaxiAppController;
import android.taxi.data.SafeRunnable;
import android.taxi.events.order.Packet;

import java.util.List;

/**
 * Поток,отвечающий за повторную отправку пакетов, требующих подтверждения.
 */
public class PacketConfirmer extends SafeRunnable {
    /**
     * Seconds between periodic passes, converted to milliseconds for the sleep.
     */
    static int intervalSeconds = 30;
    public static PacketConfirmer instance = new PacketConfirmer();
    private Thread thread;

    public static void resendPackets(boolean all) {
        List<Packet> list = ResendQueue.getPacketsToResend(all);
        // Packets go onto the send queue in the order ResendQueue returns them.
        for (Packet p : list) {
            ConnectionManager.getInstance().sendPacket(p);
        }
    }

    public static PacketConfirmer getInstance() {
        return instance;
    }

    public static void resendAll() {
        resendPackets(true);
    }

    public static void resendExpired() {
        resendPackets(false);
    }

    @Override
    public void execute() {

        while (!TaxiAppController.stopped) try {
            // The sleep comes first, so the first periodic pass happens 30 s after start;
            // exceptions are swallowed so the loop survives.
            SystemClock.sleep(intervalSeconds * 1000);
            resendExpired();
        } catch (Exception ex) {
        }
    }

    /**
     * Запустить поток и отослать всё, от чего не получили подтверждения.
     */
    public void startThread() {
        if (this.thread == null) {
            thread = new Thread(this);
            thread.setName("PacketConfirmer");
            thread.start();
        }
        // Runs on every call, even when the thread already exists, so each reconnect re-queues all
        // pending packets.
        resendAll();
    }
}

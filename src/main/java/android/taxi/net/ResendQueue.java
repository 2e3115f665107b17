/*
 * Keeps sent packets until the server acknowledges them, so they can be sent again. addPacket
 * gives a packet an id from idCounter, records it with its send time, saves the whole set and
 * sends it through ConnectionManager. removePacket drops a packet by id and saves again;
 * getPacketsToResend picks packets that have waited too long. The set is saved as one MultiPacket
 * under store type 26, whose version holds the id counter, so loadPackets can continue numbering
 * after a restart. All access to the map is guarded by synchronizing on it.
 */
package android.taxi.net;

import android.os.SystemClock;
import android.taxi.events.order.MultiPacket;
import android.taxi.events.order.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Хранилище пакетов
 */
public class ResendQueue {
    /**
     * The test is strict and in whole seconds: a packet 30.9 s old gives 30 and waits; it is
     * picked once 31 s have passed.
     */
    public static int timeoutSeconds = 30;
    private final static AtomicInteger idCounter = new AtomicInteger();
    /**
     * Keyed by packetId, the same id the packet carries.
     */
    private static HashMap<Integer, TimedPacket> packets = new HashMap<>();


    public static ArrayList<Packet> getPacketsToResend(boolean all) {
        ArrayList<Packet> list = new ArrayList<>();
        synchronized (packets) {
            for (Integer key : packets.keySet()) {
                TimedPacket pair = packets.get(key);
                // all set returns every stored packet whatever its age.
                if ((SystemClock.elapsedRealtime() - pair.timestamp) / 1000l > timeoutSeconds || all) {
                    list.add(pair.packet);
                }
            }
        }

        // Sorting happens on the copied list, outside the lock.
        Collections.sort(list, new PacketIdComparator());
        return list;
    }

    public static void loadPackets() {
        synchronized (packets) {
            packets.clear();
            MultiPacket loaded = (MultiPacket) android.taxi.util.PacketStore.loadPacket((byte) 26);
            if (loaded != null) {
                HashMap<Integer, Packet> map = loaded.getPackets();
                for (Integer key : map.keySet()) {
                    Packet value = map.get(key);
                    packets.put(key, new TimedPacket(value));
                }
                // The counter resumes from the saved version, so new ids follow those already
                // issued before the save.
                idCounter.set(loaded.getVersion());
            }
        }
    }

    /**
     * Удаляет пакет с подтверждением из хранилища
     *
     * @param packetId Id пакета
     * @param type     тип пакета
     */
    public static void removePacket(int packetId, byte type) {
        synchronized (packets) {
            // The store is rewritten only when something was actually removed.
            if (packets.containsKey(packetId)) {
                packets.remove(packetId);
                saveToStorage();
            }
        }
    }

    public static void addPacket(Packet packet) {
        // incrementAndGet gives 1 as the first id on a fresh counter.
        addPacket(packet, idCounter.incrementAndGet());
    }

    /**
     * Добавляет пакет в хранилище и отправляет его
     *
     * @param packet   пакет
     * @param packetId id пакета.
     */
    public static void addPacket(Packet packet, int packetId) {
        try {
            packet.packetId = packetId;
            TimedPacket pair = new TimedPacket(packet, SystemClock.elapsedRealtime());
            synchronized (packets) {
                // An entry with the same id is replaced.
                packets.put(packet.packetId, pair);
            }
        } catch (Exception ex) {
        }
        // Saving and sending happen outside this lock; saveToStorage takes the lock itself.
        saveToStorage();
        sendPacket(packet);
    }

    /**
     * Сохранение пакетов в локальном хранилище, когда приходит новый пакет или удаляется.
     */
    private static void saveToStorage() {
        synchronized (packets) {

            HashMap<Integer, Packet> map = new HashMap<>();
            for (Integer key : packets.keySet()) {
                map.put(key, packets.get(key).packet);
            }

            // An empty set deletes the stored record instead of saving an empty MultiPacket.
            if (map.size() != 0) {
                MultiPacket multiPacket = new MultiPacket(map);
                multiPacket.setVersion(idCounter.get());
                android.taxi.util.PacketStore.savePacket((byte) 26, multiPacket);
            } else {
                android.taxi.util.PacketStore.deletePacket((byte) 26);
            }
        }
    }

    private static void sendPacket(Packet packet) {
        ConnectionManager.getInstance().sendPacket(packet);
    }
}

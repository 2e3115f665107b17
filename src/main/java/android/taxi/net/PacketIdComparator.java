/*
 * Orders packets by ascending packetId; the raw Comparator casts both arguments to Packet, so any
 * other type throws ClassCastException.
 */
package android.taxi.net;

import android.taxi.events.order.Packet;

import java.util.Comparator;

class PacketIdComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        Packet left = (Packet) lhs;
        Packet right = (Packet) rhs;
        return comparePackets(left, right);
    }

    public int comparePackets(Packet p1, Packet p2) {
        if (p1.packetId < p2.packetId) return -1;
        if (p1.packetId > p2.packetId) return 1;
        return 0;
    }
}

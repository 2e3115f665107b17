/*
 * Pairs a packet with a timestamp; the one-argument constructor leaves the timestamp at 0.
 */
package android.taxi.net;

import android.taxi.events.order.Packet;

class TimedPacket {
    public Packet packet;
    public long timestamp;

    public TimedPacket(Packet packet, long timestamp) {
        this.packet = packet;
        this.timestamp = timestamp;
    }

    public TimedPacket(Packet packet) {
        this.packet = packet;
        this.timestamp = 0;
    }
}

/*
 * Bundles other packets into one as packet type 26. The body is a one-byte count, then an int
 * version only when the count is nonzero, then each nested packet in full. Nested packets are kept
 * in a map keyed by their packetId.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;
import java.util.HashMap;

public class MultiPacket extends Packet {
    private HashMap<Integer, Packet> packets;
    private int version = 1;

    public MultiPacket() {
        super((byte) 26);
    }

    public MultiPacket(HashMap<Integer, Packet> packets) {
        super((byte) 26);

        this.packets = packets;
    }

    public HashMap<Integer, Packet> getPackets() {
        return packets;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public void readBody(PacketInput input) throws IOException {
        // An empty bundle carries no version field, so reading one leaves version at its current
        // value, 1 for a fresh packet.
        int n = input.readByte();
        if (n != 0)
            this.version = input.readInt();

        packets = new HashMap<Integer, Packet>();

        // A nested packet that throws is printed and skipped, so the map can end up with fewer
        // than n entries, and a later packet with the same packetId replaces an earlier one.
        for (int i = 0; i < n; i++) {
            try {
                Packet packet = Packet.read(input);

                packets.put(packet.packetId, packet);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        if (packets == null)
            output.writeByte(0);
        else {
            output.writeByte(packets.size());

            if (packets.size() != 0) {
                output.writeInt(version);

                // HashMap iteration order is unspecified, so nested packets may go out in any
                // order; readBody stores them by id and does not depend on that order.
                for (int packetId : packets.keySet()) {
                    Packet packet = packets.get(packetId);
                    packet.write(output);
                }
            }
        }
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "MultiPacket: count=" + String.valueOf(packets != null ? packets.size() : 0);
    }
}

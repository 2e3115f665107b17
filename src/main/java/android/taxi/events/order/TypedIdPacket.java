package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

/**
 * The packet's own type code is 21. packetType2 is a separate byte carried in the body, sent
 * before requestId.
 */
public class TypedIdPacket extends Packet {
    public byte packetType2;
    public int requestId;

    public TypedIdPacket() {
        super((byte) 21);
    }

    /**
     * The packetType argument goes into packetType2, not the packet's own type.
     */
    public TypedIdPacket(byte packetType, int requestId) {
        super((byte) 21);

        this.packetType2 = packetType;
        this.requestId = requestId;
    }

    @Override
    public void readBody(PacketInput input) throws IOException {
        packetType2 = input.readByte();
        requestId = input.readInt();
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeByte(packetType2);
        output.writeInt(requestId);
    }

    @Override
    public String toString() {
        return super.toString() + " packetType=" + packetType2 + " id=" + requestId;
    }
}

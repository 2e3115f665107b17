package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

/**
 * The packet's own type code is 21. requestType is a separate byte carried in the body, sent
 * before requestId.
 */
public class TypedIdPacket extends Packet {
    public byte requestType;
    public int requestId;

    public TypedIdPacket() {
        super((byte) 21);
    }

    /**
     * The requestType argument goes into the body, not into the packet's own type.
     */
    public TypedIdPacket(byte requestType, int requestId) {
        super((byte) 21);

        this.requestType = requestType;
        this.requestId = requestId;
    }

    @Override
    public void readBody(PacketInput input) throws IOException {
        requestType = input.readByte();
        requestId = input.readInt();
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeByte(requestType);
        output.writeInt(requestId);
    }

    @Override
    public String toString() {
        return super.toString() + " packetType=" + requestType + " id=" + requestId;
    }
}

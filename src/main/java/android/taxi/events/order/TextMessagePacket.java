/*
 * Carries a message between devices as packet type 5. The body holds destination and source ids, a
 * standard message code, the free text only when that code is 0, then a flags byte. The two
 * constructors choose between a standard message and free text, and both set packetId from the id
 * argument.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class TextMessagePacket extends Packet {
    public int destination;
    public int source;
    public byte standardMessageCode;
    public String text;
    public byte flags = 0;

    public TextMessagePacket() {
        super((byte) 5);
    }

    /**
     * A nonzero code means the body carries no text, and text is left null.
     */
    public TextMessagePacket(int destDeviceId, int sourceDeviceId, byte lastStandardMessage, int id) {
        super((byte) 5);

        this.destination = destDeviceId;
        this.source = sourceDeviceId;
        this.packetId = id;
        this.standardMessageCode = lastStandardMessage;
        this.text = null;
    }

    public TextMessagePacket(int destDeviceId, int sourceDeviceId, String text, int id) {
        super((byte) 5);

        this.destination = destDeviceId;
        this.source = sourceDeviceId;
        this.packetId = id;
        this.standardMessageCode = 0;
        // A null text becomes "" and the code is fixed at 0, so writeBody always writes the string
        // for packets built this way.
        this.text = text == null ? "" : text;
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        destination = input.readInt();
        source = input.readInt();
        standardMessageCode = input.readByte();
        // The text is present in the body only when the code is 0; for any other code, text keeps
        // its previous value and the next byte read is flags.
        if (standardMessageCode == 0)
            text = input.readEncodedString();
        flags = input.readByte();
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeInt(destination);
        output.writeInt(source);
        output.writeByte(standardMessageCode);
        if (standardMessageCode == 0)
            output.writeEncodedString(text);
        output.writeByte(flags);
    }

    @Override
    public String toString() {
        return super.toString() + " id=" + packetId + " dst=" + destination + " stdMsg=" + standardMessageCode + " text = " + text;
    }
}

/*
 * Carries a list of short codes as packet type 16. The body is a one-byte count followed by that
 * many shorts, and getCodes hands out the stored array itself.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class CodeListPacket extends Packet {
    protected short[] codes;

    public CodeListPacket() {
        super((byte) 16);
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // A negative count aborts with IOException before any array is built, while a zero count
        // gives an empty array rather than null.
        int n = input.readByte();
        if (n < 0)
            throw new IOException("Invalid code count: " + n);

        codes = new short[n];
        for (int i = 0; i < n; i++) {
            codes[i] = input.readShort();
        }
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        // A null array is sent as count 0, so it reads back as an empty array, not as null.
        if (codes == null)
            output.writeByte(0);
        else {
            output.writeByte(codes.length);

            for (int i = 0; i < codes.length; i++)
                output.writeShort(codes[i]);
        }
    }

    public short[] getCodes() {
        return codes;
    }

    @Override
    public String toString() {
        return super.toString() + "count=" + String.valueOf(codes != null ? codes.length : 0);
    }
}

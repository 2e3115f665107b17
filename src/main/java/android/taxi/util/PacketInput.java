package android.taxi.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads packet bodies: the big-endian numbers of DataInputStream plus the protocol's strings.
 * A string is an unsigned 16-bit byte length followed by that many UTF-8 bytes; the length 0xFFFF
 * (-1 as a signed short) stands for null, so null and "" stay distinct.
 */
public class PacketInput extends DataInputStream {
    public PacketInput(InputStream in) {
        super(in);
    }

    public String readEncodedString() throws IOException {
        int length = readUnsignedShort();
        if (length == EncodedDataOutputStream.NULL_LENGTH) return null;
        byte[] bytes = new byte[length];
        readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

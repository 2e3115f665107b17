package android.taxi.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;

/**
 * Writes packet bodies; the counterpart of {@link PacketInput}. A string goes out as its UTF-8
 * byte length (16 bits, big-endian) and the bytes; null goes out as the length -1 (0xFFFF) alone.
 */
public class EncodedDataOutputStream extends DataOutputStream {
    static final int NULL_LENGTH = 0xFFFF;

    public EncodedDataOutputStream(OutputStream out) {
        super(out);
    }

    public void writeEncodedString(String value) throws IOException {
        if (value == null) {
            writeShort(NULL_LENGTH);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length >= NULL_LENGTH) {
            throw new UTFDataFormatException("encoded string too long: " + bytes.length + " bytes");
        }
        writeShort(bytes.length);
        write(bytes);
    }
}

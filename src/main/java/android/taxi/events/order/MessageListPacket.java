/*
 * Carries a message and a list of text lines as packet type 28. The body is an encoded message
 * string, a one-byte line count, then each line as an encoded string. toString prints the count
 * and then every line, one per row.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class MessageListPacket extends Packet {
    public String message;
    protected String[] lines;

    public MessageListPacket() {
        super((byte) 28);
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        message = input.readEncodedString();

        // The count is read only after the message, and a negative count throws IOException.
        int n = input.readByte();
        if (n < 0)
            throw new IOException("Invalid line count: " + n);

        lines = new String[n];
        for (int i = 0; i < n; i++)
            lines[i] = input.readEncodedString();
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        // A null message is written as an empty string, so after a round trip message is "" rather
        // than null.
        output.writeEncodedString(message != null ? message : "");

        // Null lines are sent as count 0 and come back as an empty array.
        if (lines == null)
            output.writeByte(0);
        else {
            output.writeByte(lines.length);

            for (int i = 0; i < lines.length; i++)
                output.writeEncodedString(lines[i]);
        }
    }

    public String[] getLines() {
        return lines;
    }

    @Override
    public String toString() {
        StringBuffer data = new StringBuffer();

        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                data.append(lines[i]);
                data.append('\n');
            }
        }

        return super.toString() + "msg=" + message + " count=" + String.valueOf(lines != null ? lines.length : 0) + "\n" + data.toString();
    }
}

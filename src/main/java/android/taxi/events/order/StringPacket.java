/*
 * Carries a single encoded string as packet type 39.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class StringPacket extends Packet {
    public String text;

    public StringPacket() {
        super((byte) 39);
    }

    public StringPacket(String text) {
        super((byte) 39);

        this.text = text;
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        text = input.readEncodedString();
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeEncodedString(text);
    }

    @Override
    public String toString() {
        // Returns the text alone, without the packet header, so it gives null for a packet whose
        // text was never set.
        return text;
    }
}

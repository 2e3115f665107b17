/*
 * Carries an optional OrderPos as packet type 9, using a presence byte: 1 followed by the
 * position's fields, or 0 with nothing after it.
 */
package android.taxi.events.order;

import android.taxi.data.OrderPos;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class OrderPosPacket extends Packet {
    public OrderPos position;

    public OrderPosPacket() {
        super((byte) 9);
    }

    @Override
    public void readBody(PacketInput input) throws IOException {
        // Only the byte 1 creates a position; any other value leaves position unchanged, which is
        // null for a fresh packet.
        if (input.readByte() == 1) {
            position = new OrderPos();
            position.readFields(input);
        }
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        if (position == null)
            output.writeByte(0);
        else {
            output.writeByte(1);
            position.writeFields(output);
        }
    }

    @Override
    public String toString() {
        return super.toString() + (position == null ? "null" : position.toString());
    }
}

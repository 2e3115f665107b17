/*
 * Carries a one-byte reply to an order as packet type 32: the int orderId followed by the reply
 * byte.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class OrderReplyPacket extends Packet {
    public int orderId;
    public byte reply;

    public OrderReplyPacket() {
        super((byte) 32);
    }

    public OrderReplyPacket(int orderId, byte reply) {
        super((byte) 32);

        this.orderId = orderId;
        this.reply = reply;
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // Reads orderId before reply, the same order writeBody uses and the same order as the
        // constructor's arguments.
        orderId = input.readInt();
        reply = input.readByte();
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeInt(orderId);
        output.writeByte(reply);
    }

    @Override
    public String toString() {
        return "Get: reply=" + reply + " orderID = " + orderId;
    }
}

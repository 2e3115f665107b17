/*
 * Packet type 11 with no body fields; toString returns a fixed label.
 */
package android.taxi.events.order;

public class ConfirmOrdersPacket extends Packet {
    public ConfirmOrdersPacket() {
        super((byte) 11);
    }

    @Override
    public String toString() {
        return "ConfirmOrders";
    }
}

/*
 * An OrderListPacket tagged with type code 13; the body format comes from the parent.
 */
package android.taxi.events.order;

public class FreeOrderListPacket extends OrderListPacket {
    public FreeOrderListPacket() {
        super((byte) 13);
    }
}

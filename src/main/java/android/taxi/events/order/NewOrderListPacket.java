/*
 * An OrderListPacket tagged with type code 10; the body format comes from the parent.
 */
package android.taxi.events.order;

public class NewOrderListPacket extends OrderListPacket {
    public NewOrderListPacket() {
        super((byte) 10);
    }
}

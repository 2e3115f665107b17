/*
 * An OrderPosListPacket tagged with type code 33; the body format comes from the parent.
 */
package android.taxi.events.order;

public class FreeOrderPosListPacket extends OrderPosListPacket {
    public FreeOrderPosListPacket() {
        super((byte) 33);
    }
}

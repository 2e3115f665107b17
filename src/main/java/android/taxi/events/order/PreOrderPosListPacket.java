package android.taxi.events.order;

/**
 * Adds nothing to OrderPosListPacket except the type code 34.
 */
public class PreOrderPosListPacket extends OrderPosListPacket {
    public PreOrderPosListPacket() {
        super((byte) 34);
    }
}

package android.taxi.events.order;

/**
 * The body comes from OrderPosListPacket. Only the type code 33 differs.
 */
public class PongPacket extends OrderPosListPacket {
    public PongPacket() {
        super((byte) 33);
    }
}

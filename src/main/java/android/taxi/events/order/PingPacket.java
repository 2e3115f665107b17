package android.taxi.events.order;

/**
 * Adds nothing to OrderPosListPacket except the type code 34.
 */
public class PingPacket extends OrderPosListPacket {
    public PingPacket() {
        super((byte) 34);
    }
}

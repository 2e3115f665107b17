package android.taxi.events.order;

/**
 * The body comes from OrderListPacket. Only the type code 13 differs.
 */
public class CloseRequestPacket extends OrderListPacket {
    public CloseRequestPacket() {
        super((byte) 13);
    }
}

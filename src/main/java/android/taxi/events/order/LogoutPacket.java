package android.taxi.events.order;

/**
 * The body comes from OrderListPacket. Only the type code 10 differs.
 */
public class LogoutPacket extends OrderListPacket {
    public LogoutPacket() {
        super((byte) 10);
    }
}

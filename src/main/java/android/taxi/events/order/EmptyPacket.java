/*
 * Packet of type 22 with an empty body, so it consists of the seven-byte header only.
 */
package android.taxi.events.order;

public class EmptyPacket extends Packet {
  public EmptyPacket() {
    super((byte) 22);
  }
}

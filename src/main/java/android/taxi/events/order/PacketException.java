/*
 * Checked exception raised for an unknown packet type or for a type registered twice.
 */
package android.taxi.events.order;

public class PacketException extends Exception {
  public PacketException(String message) {
    super(message);
  }
}

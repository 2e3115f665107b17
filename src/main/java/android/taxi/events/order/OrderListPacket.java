/*
 * Base for packets whose body is a list of orders, sent as a one-byte count followed by each
 * Order's fields. Subclasses choose the packet type through the constructor.
 */
package android.taxi.events.order;

import android.taxi.data.Order;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public abstract class OrderListPacket extends Packet {
  protected Order[] orders;

  public OrderListPacket() {
    super();
  }

  public OrderListPacket(byte packetType) {
    super(packetType);
  }

  @Override
  void readBody(PacketInput stream) throws IOException {
    // The count is read unsigned, so a byte of 200 reads as 200 and the limit is 255 orders.
    int size = stream.readByte() & 0xFF;
    orders = new Order[size];
    for (int i = 0; i < size; i++) {
      Order order = new Order();
      order.readFields(stream);
      orders[i] = order;
    }
  }

  @Override
  void writeBody(EncodedDataOutputStream stream) throws IOException {
    // A null list is sent as a count of zero, which reads back as an empty array, not null.
    if ( orders == null ) {
      stream.writeByte(0);
      return;
    }
    stream.writeByte(orders.length);
    for (int i = 0; i < orders.length; i++) {
      orders[i].writeFields(stream);
    }
  }

  public Order[] getOrders() {
    return orders;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (orders != null) {
      for (int i = 0; i < orders.length; i++) {
        sb.append(orders[i]).append('\n');
      }
    }
    return super.toString() + " count=" + (orders != null ? orders.length : 0) + '\n'
        + sb.toString();
  }
}

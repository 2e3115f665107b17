/*
 * Packet whose body is a one-byte count followed by that many OrderPos records, each an order and
 * two doubles. The type comes from the constructor or from Packet.createPacket.
 */
package android.taxi.events.order;

import android.taxi.data.OrderPos;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class OrderPosListPacket extends Packet {
  protected OrderPos[] positions;

  public OrderPosListPacket() {
    super();
  }

  public OrderPosListPacket(byte packetType) {
    super(packetType);
  }

  @Override
  void readBody(PacketInput stream) throws IOException {
    // Masked with 0xFF so counts from 128 to 255 read as positive rather than negative.
    int size = stream.readByte() & 0xFF;
    positions = new OrderPos[size];
    for (int i = 0; i < size; i++) {
      OrderPos pos = new OrderPos();
      pos.readFields(stream);
      positions[i] = pos;
    }
  }

  @Override
  void writeBody(EncodedDataOutputStream stream) throws IOException {
    // A null array goes out as a count of zero and reads back as an empty array.
    if ( positions == null ) {
      stream.writeByte(0);
      return;
    }
    stream.writeByte(positions.length);
    for (int i = 0; i < positions.length; i++) {
      positions[i].writeFields(stream);
    }
  }

  public OrderPos[] getPositions() {
    return positions;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (positions != null) {
      for (int i = 0; i < positions.length; i++) {
        sb.append(positions[i]).append('\n');
      }
    }
    return super.toString() + " count=" + (positions != null ? positions.length : 0) + '\n'
        + sb.toString();
  }
}

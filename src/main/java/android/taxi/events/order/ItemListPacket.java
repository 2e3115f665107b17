/*
 * Packet of type 3 carrying a list of ParkingInfo items: an int count, then each item as an id
 * byte and an encoded name.
 */
package android.taxi.events.order;

import android.taxi.data.ParkingInfo;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ItemListPacket extends Packet {
  private ParkingInfo[] items;

  public ItemListPacket() {
    super((byte) 3);
  }

  @Override
  void readBody(PacketInput stream) throws IOException {
    int size = stream.readInt();
    // A negative count aborts the read with an IOException, and a count of zero gives an empty
    // array.
    if (size < 0) {
      throw new IOException("Invalid item count: " + size);
    }
    List<ParkingInfo> list = new ArrayList<ParkingInfo>();
    for (int i = 0; i < size; i++) {
      ParkingInfo pi = new ParkingInfo();
      pi.id = stream.readByte();
      pi.name = stream.readEncodedString();
      list.add(pi);
    }
    // items is set only here, so a packet that was never read keeps it null.
    items = list.toArray(new ParkingInfo[list.size()]);
  }

  @Override
  void writeBody(EncodedDataOutputStream stream) throws IOException {
    // items must be set first. Each item is written as an id byte and then an encoded name,
    // mirroring readBody.
    stream.writeInt(items.length);
    for (int i = 0; i < items.length; i++) {
      ParkingInfo pi = items[i];
      stream.writeByte(pi.id);
      stream.writeEncodedString(pi.name);
    }
  }

  public ParkingInfo[] getItems() {
    return items;
  }
}

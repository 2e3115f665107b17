/*
 * Pairs an Order with a latitude and longitude and sends them over the wire or through a Parcel,
 * order first and then the two doubles. readFields replaces order with a fresh instance before
 * filling it. The Parcel form nests the order as its own Parcelable.
 */
package android.taxi.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class OrderPos implements Parcelable {
  public Order order = new Order();
  public double latitude = 0.0;
  public double longitude = 0.0;

  public OrderPos() {
  }

  public OrderPos(Parcel src) {
    // Reads the nested order with Order's class loader, mirroring writeParcelable in
    // writeToParcel.
    order = src.readParcelable(Order.class.getClassLoader());
    latitude = src.readDouble();
    longitude = src.readDouble();
  }

  /**
   * Wraps each order without coordinates, so every result keeps 0.0, 0.0 and hasCoordinates
   * returns false.
   */
  public static OrderPos[] fromOrders(Order[] orders) {
    OrderPos[] positions = new OrderPos[orders.length];
    for (int i = 0; i < orders.length; i++) {
      positions[i] = new OrderPos();
      positions[i].order = orders[i];
    }
    return positions;
  }

  public void readFields(PacketInput stream) throws IOException {
    order = new Order();
    order.readFields(stream);
    latitude = stream.readDouble();
    longitude = stream.readDouble();
  }

  public void writeFields(EncodedDataOutputStream stream) throws IOException {
    order.writeFields(stream);
    stream.writeDouble(latitude);
    stream.writeDouble(longitude);
  }

  public boolean hasCoordinates() {
    // A zero in either coordinate counts as missing, so (0.0, 30.5) gives false.
    return latitude != 0.0 && longitude != 0.0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return new StringBuffer().append(order)
        .append(',').append(latitude)
        .append(',').append(longitude)
        .toString();
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeParcelable(order, 0);
    parcel.writeDouble(latitude);
    parcel.writeDouble(longitude);
  }

  public static final Parcelable.Creator<OrderPos> CREATOR =
      new
    Parcelable.Creator<OrderPos>() {
        @Override
        public OrderPos createFromParcel(Parcel in) {
          return new OrderPos(in);
        }

        @Override
        public OrderPos[] newArray(int size) {
          return new OrderPos[size];
        }
      };
}

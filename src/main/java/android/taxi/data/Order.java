/*
 * Carries one order's addresses, phone, comment, paid flag, priority and two further text fields.
 * It moves them over the wire through readFields and writeFields, or between Android components as
 * a Parcelable. Both pairs keep the same field order: priority, from, to, comment, paid, phone,
 * notes, extra. A null notes value is sent as an empty string, so it comes back as "" rather than
 * null.
 */
package android.taxi.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class Order implements Parcelable {
  public int priority = 0;
  public String fromAddress;
  public String toAddress;
  public String comment;
  public boolean paid = false;
  public String phone;
  public String notes;
  public String extra;

  public Order() {
  }

  public Order(Parcel val) {
    this.priority = val.readInt();
    this.fromAddress = val.readString();
    this.toAddress = val.readString();
    this.comment = val.readString();
    // paid travels as a boxed Boolean through writeValue and readValue, matching writeToParcel.
    this.paid = (Boolean)val.readValue(Boolean.class.getClassLoader());
    this.phone = val.readString();
    this.notes = val.readString();
    this.extra = val.readString();
  }

  public void readFields(PacketInput stream) throws IOException {
    priority = stream.readInt();
    fromAddress = stream.readEncodedString();
    toAddress = stream.readEncodedString();
    comment = stream.readEncodedString();
    paid = stream.readBoolean();
    phone = stream.readEncodedString();
    notes = stream.readEncodedString();
    extra = stream.readEncodedString();
  }

  public void writeFields(EncodedDataOutputStream stream) throws IOException {
    stream.writeInt(priority);
    stream.writeEncodedString(fromAddress);
    stream.writeEncodedString(toAddress);
    stream.writeEncodedString(comment);
    stream.writeBoolean(paid);
    stream.writeEncodedString(phone);
    stream.writeEncodedString((notes != null) ? notes : "");
    stream.writeEncodedString(extra);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // Joins from address, to address, phone and comment with commas, and a null field prints as
    // "null".
    return new StringBuffer().append(fromAddress)
        .append(',').append(toAddress).append(',').append(phone)
        .append(',').append(comment).toString();
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(priority);
    parcel.writeString(fromAddress);
    parcel.writeString(toAddress);
    parcel.writeString(comment);
    parcel.writeValue(this.paid);
    parcel.writeString(phone);
    parcel.writeString((notes != null) ? notes : "");
    parcel.writeString(extra);
  }

  /**
   * Android uses this to rebuild an Order from a parcel through the parcel constructor.
   */
  public static final Parcelable.Creator<Order> CREATOR =
      new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
          return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
          return new Order[size];
        }
      };
}

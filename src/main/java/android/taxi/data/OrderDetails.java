package android.taxi.data;

import java.io.IOException;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

/**
 * Trip summary in wire order: code, distance, cost, duration, start and end times, three strings,
 * rating, then level.
 */
public class OrderDetails {
  public short code;
  public int distance;
  public int cost;
  public int duration;
  public TimeOfDay startTime;
  public TimeOfDay endTime;
  public String street;
  public String comment;
  public String title;
  public short rating;
  public short level;

  public void readFields(PacketInput stream) throws IOException {
    code = stream.readShort();
    distance = stream.readInt();
    cost = stream.readInt();
    duration = stream.readInt();
    // Each time is two single bytes, hour first and then minute.
    byte hour = stream.readByte();
    byte minute = stream.readByte();
    startTime = new TimeOfDay(hour, minute);
    hour = stream.readByte();
    minute = stream.readByte();
    endTime = new TimeOfDay(hour, minute);
    street = stream.readEncodedString();
    comment = stream.readEncodedString();
    title = stream.readEncodedString();
    rating = stream.readShort();
    level = stream.readShort();
  }

  /**
   * startTime and endTime must be set, and a null comment goes out as an empty string. The order
   * must match readFields.
   */
  public void writeFields(EncodedDataOutputStream stream) throws IOException {
    stream.writeShort(code);
    stream.writeInt(distance);
    stream.writeInt(cost);
    stream.writeInt(duration);
    stream.writeByte(startTime.hour);
    stream.writeByte(startTime.minute);
    stream.writeByte(endTime.hour);
    stream.writeByte(endTime.minute);
    stream.writeEncodedString(street);
    stream.writeEncodedString((comment != null) ? comment : "");
    stream.writeEncodedString(title);
    stream.writeShort(rating);
    stream.writeShort(level);
  }

  @Override
  public String toString() {
    return new StringBuffer().append(title).append(',').append(street).append(',').append(distance)
        .append(',').append(duration).append(',').append(cost).append(',').append(startTime)
        .append(',').append(endTime).append(',').append(comment).append(',').append(rating)
        .append(',').append(level).append(',').append(code).toString();
  }
}

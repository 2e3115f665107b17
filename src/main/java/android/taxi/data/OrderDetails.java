/*
 * Reads and writes a tariff entry as a fixed sequence of fields on the packet stream, sending each
 * time of day as two bytes, hour then minute. writeFields mirrors readFields field for field, so a
 * written entry reads back the same, except that a null comment becomes an empty string.
 */
package android.taxi.data;

import java.io.IOException;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

/**
 * Tariff entry in wire order: code, move rate, boarding fee, stay rate, start and end times, three strings,
 * rating, then level.
 */
public class OrderDetails {
  public short code;
  public int moveRate;
  public int boardingFee;
  public int stayRate;
  public TimeOfDay startTime;
  public TimeOfDay endTime;
  public String name;
  public String comment;
  public String title;
  public short rating;
  public short level;

  public void readFields(PacketInput stream) throws IOException {
    code = stream.readShort();
    moveRate = stream.readInt();
    boardingFee = stream.readInt();
    stayRate = stream.readInt();
    // Each TimeOfDay takes two single bytes, hour first, and both are read before the object is
    // built.
    byte hour = stream.readByte();
    byte minute = stream.readByte();
    startTime = new TimeOfDay(hour, minute);
    hour = stream.readByte();
    minute = stream.readByte();
    endTime = new TimeOfDay(hour, minute);
    name = stream.readEncodedString();
    comment = stream.readEncodedString();
    title = stream.readEncodedString();
    rating = stream.readShort();
    level = stream.readShort();
  }

  public void writeFields(EncodedDataOutputStream stream) throws IOException {
    stream.writeShort(code);
    stream.writeInt(moveRate);
    stream.writeInt(boardingFee);
    stream.writeInt(stayRate);
    // startTime and endTime must be set before writing, because their hour and minute are read
    // directly.
    stream.writeByte(startTime.hour);
    stream.writeByte(startTime.minute);
    stream.writeByte(endTime.hour);
    stream.writeByte(endTime.minute);
    stream.writeEncodedString(name);
    stream.writeEncodedString((comment != null) ? comment : "");
    stream.writeEncodedString(title);
    stream.writeShort(rating);
    stream.writeShort(level);
  }

  @Override
  public String toString() {
    // Lists the fields in a different order from the wire, with title first and code last.
    return new StringBuffer().append(title).append(',').append(name).append(',').append(moveRate)
        .append(',').append(stayRate).append(',').append(boardingFee).append(',').append(startTime)
        .append(',').append(endTime).append(',').append(comment).append(',').append(rating)
        .append(',').append(level).append(',').append(code).toString();
  }
}

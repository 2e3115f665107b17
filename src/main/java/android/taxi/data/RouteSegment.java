/*
 * Holds a route's tariff as sent over the wire: an id, a label, day and night rates for per-km,
 * waiting and start, a type and a visibility flag. The label may carry a JSON object, which
 * readFields splits off into params and writeFields joins back on. The rate getters pick day
 * values unless dayNight is non-zero and the clock falls outside the static day range.
 * getEffectiveStart lets a non-zero override take the place of the start rate.
 */
package android.taxi.data;

import java.io.IOException;

import org.json.simple.JSONObject;

import android.taxi.net.ConnectionManager;
import android.taxi.events.order.QueryPacket;
import android.taxi.meter.Taxometer;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;
import app.directions.Utils;


public class RouteSegment {
  public short routeId;
  public String label;
  public int km;
  public int stay;
  public int start;
  public int km2;
  public int stay2;
  public int start2;
  public short type;
  public byte visible;
  public byte dayNight;

  protected static final Utils jsonHelper = Utils.getInstance();
  /**
   * Always holds JSON text, and "{}" means the label carried no object.
   */
  public String params = "{}";
  public static final JSONObject emptyParams = new JSONObject();
  public int override = 0;
  public int extraValue = 0;

  protected Taxometer owner;


  public static TimeOfDay dayStart;
  public static TimeOfDay dayEnd;

  public String getDisplayLabel() {
    String suffix = "";
    // The suffix is added only when dayNight is exactly 1.
    if (dayNight == 1) {
      boolean isDay = this.isDayTime();
      suffix = isDay ? " дневной" : " ночной";
    }
    return this.label + suffix;
  }

  public void readFields(PacketInput stream) throws IOException {
    routeId = stream.readShort();
    label = stream.readEncodedString();
    dayNight = stream.readByte();
    km = stream.readInt();
    stay = stream.readInt();
    start = stream.readInt();
    km2 = stream.readInt();
    stay2 = stream.readInt();
    start2 = stream.readInt();
    type = stream.readShort();
    visible = stream.readByte();
    // When the label holds no JSON object, the shared empty object gives "{}" and the label stays
    // as read.
    params = Utils.firstNonNull(Utils.extractJsonObject(label), emptyParams).toJSONString();
    if (!params.equals("{}")) {
      // Only a label that carried parameters goes through stripBraces.
      label = android.taxi.util.Utils.stripBraces(label);
    }
  }

  public void writeFields(EncodedDataOutputStream stream) throws IOException {
    stream.writeShort(routeId);
    // Joins label and params back into one string, which is the form readFields splits. Empty
    // params are left off, as readFields keeps a label without them as read.
    stream.writeEncodedString(params.equals("{}") ? label : label + params);
    stream.writeByte(dayNight);
    stream.writeInt(km);
    stream.writeInt(stay);
    stream.writeInt(start);
    stream.writeInt(km2);
    stream.writeInt(stay2);
    stream.writeInt(start2);
    stream.writeShort(type);
    stream.writeByte(visible);
  }

  public int getEffectiveStart() {
    // A non-zero override replaces the day or night start rate, so an override of 500 returns 500
    // at any hour.
    if (override != 0) return override;
    return getStart();
  }

  public int getStart() {
    if (isDayTime() || dayNight == 0) {
      return start;
    } else {
      return start2;
    }
  }

  public int getStay() {
    if (isDayTime() || dayNight == 0) {
      return stay;
    } else {
      return stay2;
    }
  }

  public int getKm() {
    if (isDayTime() || dayNight == 0) {
      return km;
    } else {
      return km2;
    }
  }

  public short getRouteId() {
    return routeId;
  }

  public boolean isDayTime() {
    // Missing day bounds send a query packet of type 10 on every call, and the time counts as day
    // in the meantime.
    if (dayStart == null || dayEnd == null) {
      ConnectionManager.getInstance().sendPacket(new QueryPacket((byte) 10));
      return true;
    }
    return TimeOfDay.now().isInRange(dayStart, dayEnd);
  }

  @Override
  public String toString() {
    return new StringBuffer().append("id=").append(routeId).append(',').append("label=")
        .append(label).append(',').append("km=").append(km).append(',').append("stay=").append(stay)
        .append(',').append("start=").append(start).append(',').append("km2=").append(km2)
        .append(',').append("stay2=").append(stay2).append(',').append("start2=").append(start2)
        .append(',').append("type=").append(type).append(',').append("visible=").append(visible)
        .append(',').append("dn=").append(dayNight).append(',').append("params=").append(params)
        .toString();
  }
}

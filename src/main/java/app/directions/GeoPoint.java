/*
 * A latitude/longitude pair with an extra boolean flag, convertible to and from the JSON array
 * [lat, lng, extra]. Points can be made from a GpsFix (lon becomes lng), copied, or read from a
 * JSONArray. Equality and hashing use only lat and lng, so points that differ only in extra are
 * equal. Text output through toJSONString or writeJSONString narrows the coordinates to float.
 */
package app.directions;

import java.io.IOException;
import java.io.Writer;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONStreamAware;

import app.json.JsonArrays;
import app.json.JsonPath;

/**
 * Координата (широта, долгота)
 */
public class GeoPoint implements JSONAware, JSONStreamAware {
    public double lat = 0;
    public double lng = 0;
    private boolean extra = false;

    public GeoPoint() {
    }
    @SuppressWarnings("WeakerAccess")
    public GeoPoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
    public GeoPoint(GpsFix fix) {
        this.lat = fix.lat;
        this.lng = fix.lon;
    }
    public GeoPoint(GeoPoint point) {
        copyFrom(point);
    }

    @SuppressWarnings("unused")
    public GeoPoint(JSONArray source) {
        readJson(source);
    }

    public static GeoPoint fromFix(GpsFix fix) {
        // Accepts null, unlike the GpsFix constructor, which would throw on it.
        return fix == null ? null : new GeoPoint(fix);
    }

    public final void copyFrom(GeoPoint point) {
        this.lat = point.lat;
        this.lng = point.lng;
        this.extra = point.extra;
    }
    public final void readJson(JSONArray source) {
        this.lat = JsonPath.getDoubleAt(source, 0);
        this.lng = JsonPath.getDoubleAt(source, 1);
        // Only a real Boolean.TRUE third element sets the flag; a missing element, the string
        // "true" or any other value leaves it false.
        extra = source.size() >= 3
                && Boolean.TRUE.equals(source.get(2));
    }

    public void setExtra(boolean extra) {
        this.extra = extra;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeoPoint)) {
            return false;
        } else {
            GeoPoint another = (GeoPoint) obj;
            // Bitwise double comparison (as Double.equals) on lat and lng only, matching hashCode.
            return Double.compare(lat, another.lat) == 0 && Double.compare(lng, another.lng) == 0;
        }
    }

    @Override
    public int hashCode() {
        int hash = 57;
        // Folds each double's 64 bits into an int the same way Double.hashCode does, which keeps
        // it consistent with the Double.compare checks in equals.
        hash = hash + (int) (Double.doubleToLongBits(this.lat) ^ (Double.doubleToLongBits(this.lat) >>> 32));
        hash = 19 * hash + (int) (Double.doubleToLongBits(this.lng) ^ (Double.doubleToLongBits(this.lng) >>> 32));
        return hash;
    }

    public JSONArray toJsonArray() {
        // Keeps full double precision, unlike toJSONString, which narrows to float.
        return JsonArrays.of(lat, lng, extra);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean getExtra() {
        return extra;
    }

    @Override
    public String toJSONString() {
        // The float cast keeps only about seven significant digits, so finer precision is lost in
        // this text form.
        return "[" + (float) lat + "," + (float) lng + "," + this.extra + "]";
    }

    @Override
    public String toString() {
        return this.toJSONString();
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        out.write('[');
        out.write(Float.toString((float) this.lat));
        out.write(',');
        out.write(Float.toString((float) this.lng));
        out.write(',');
        out.write(Boolean.toString(this.extra));
        out.write(']');
    }
}

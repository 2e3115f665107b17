/*
 * Represents one priced map zone built from a JSON object. fromJson reads the cost, suburb,
 * settlement and detour fields and turns the point list into a PolygonShape. The constructor
 * parses the detour string and caches the shape's bounds. Point tests check those bounds first and
 * run the exact shape test only inside them. A zone with fewer than three distinct points gets no
 * shape and contains no location.
 */
package android.taxi.util;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import app.directions.GeoPoint;
import app.directions.Utils;
import app.geometry.PolygonBounds;
import app.geometry.PolygonShape;

public class TaxiPolygon {
    private String name;
    private Float costUp;
    private Float costKm;
    private Float costMin;
    private PolygonShape shape;
    private boolean suburb;
    private String settlement;
    private PolygonBounds bounds;
    private HashMap<String, Float> detours=null;

    /**
     * Missing or non-numeric cost fields become null, and suburb is true only when is_suburb holds
     * the boolean true.
     */
    public static final TaxiPolygon fromJson(JSONObject object) {
        String name = (String)object.get("name");
        Float costUp = optFloat(object, "costup");
        Float costKm = optFloat(object, "costkm");
        Float costMin = optFloat(object, "costmin");
        boolean suburb=Boolean.TRUE.equals(object.get("is_suburb"));
        String settlement=optString(object, "settlement");
        String detours=optString(object, "outdetour");
        // The points array must be present; parseShape removes a repeated closing point from it in
        // place.
        PolygonShape shape = parseShape((JSONArray)object.get("points"));
        return new TaxiPolygon(name, costUp, costKm, costMin, suburb, settlement, detours, shape);
    }

    private static PolygonShape parseShape(JSONArray pointArray) {
        // A ring closed by repeating its first point, compared by the point's JSON text, loses
        // that duplicate so it isn't counted as a vertex.
        if(pointArray.size()>=2) {
            String first = pointArray.get(0).toString();
            String last = pointArray.get(pointArray.size() - 1).toString();
            if (first.equals(last)) {
                pointArray.remove(pointArray.size() - 1);
            }
        }
        if(pointArray.size()<3) return null;
        // Each point's numbers are appended in order, so [[1,2],[3,4],[5,6]] becomes the array
        // 1,2,3,4,5,6.
        LinkedList<Float> lst = new LinkedList<Float>();
        for(Object obj: pointArray) {
            for (Number number : (Iterable<Number>) (JSONArray) obj) {
                lst.add(number.floatValue());
            }
        }
        float[] coords = new float[lst.size()];
        int i = 0;
        for(Float f: lst) {
            coords[i++]=f;
        }
        return new PolygonShape(coords);
    }

    private static Float optFloat(JSONObject object, String key) {
        Object obj = object.get(key);
        // Numbers other than Float, such as the Long or Double that json-simple produces, are
        // narrowed with floatValue, so 12 becomes 12.0f; strings and other types give null.
        if(obj == null || !(obj instanceof Number)) {
            return null;
        } else if(obj instanceof Float) {
            return (Float)obj;
        } else if(obj instanceof Number) {
            return ((Number)obj).floatValue();
        } else {
            return null;
        }
    }

    private static String optString(JSONObject object, String key) {
        Object obj = object.get(key);
        if(obj == null) {
            return null;
        } else  {
            // Any non-null value is turned into text, so a numeric 5 becomes "5".
            return obj.toString();
        }
    }

    public TaxiPolygon(String name, Float costUp, Float costKm, Float costMin, boolean suburb, String settlement, String detours, PolygonShape shape) {
        this.name = name;
        this.costUp = costUp;
        this.costKm = costKm;
        this.costMin = costMin;
        this.suburb = suburb;
        this.settlement = settlement;
        this.shape = shape;
        // The detour string holds key:value pairs separated by semicolons. A pair without exactly
        // one colon, with an empty side, or with a value parseFloatOrNull rejects is skipped, so
        // "a: 1.5; b:x" gives {a=1.5}. Without the string, detours stays null.
        if(detours!=null) {
            this.detours = new HashMap<>();
            String[] tmp = detours.split(";");
            for(String td: tmp) {
                String[] sp = td.split(":");
                if(sp.length==2) {
                    String key = sp[0].trim();
                    String value = sp[1].trim();
                    if(!key.isEmpty() && !value.isEmpty()) {
                        Float fv = Utils.parseFloatOrNull(value);
                        if(fv!=null) {
                            Log.i("TaxiPolygon", String.format("detour %s=%s", key, fv));
                            this.detours.put(key, fv);
                        }
                    }
                }
            }
        }
        if(shape!=null) {
            bounds = shape.getBounds();
        }
    }

    public String getName() {
        return name;
    }

    public boolean containsPoint(float latitude, float longitude) {
        // The bounds test is a cheap rejection before the exact test. bounds is only set when
        // there is a shape, so callers go through containsLocation, which returns false when there
        // is no shape.
        if(bounds.contains(latitude, longitude)) {
            return shape.contains(latitude, longitude);
        }
        return false;
    }

    public boolean containsLocation(GeoPoint loc) {
        if(shape==null) return false;
        // GeoPoint coordinates are narrowed to float, latitude first.
        return containsPoint((float) loc.lat, (float) loc.lng);
    }

    public Float getCostUp() {
        return costUp;
    }

    public Float getCostKm() {
        return costKm;
    }

    public Float getCostMin() {
        return costMin;
    }

    public PolygonShape getShape() {
        return shape;
    }

    public boolean isSuburb() {
        return suburb;
    }

    public String getSettlement() {
        return settlement;
    }

    public HashMap<String, Float> getDetours() {
        return detours;
    }

    @Override
    public String toString() {
        return String.format("TaxiPolygon(name=%s, costup=%s, costkm=%s, costMin=%s)", name, costUp, costKm, costMin);
    }
}

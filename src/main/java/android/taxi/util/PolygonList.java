/*
 * Holds TaxiPolygon zones parsed from a JSON array, in list order, and finds the first one
 * containing a location; both methods synchronize on the list itself.
 */
package android.taxi.util;

import java.util.LinkedList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import app.directions.GeoPoint;
import app.func.Condition;

public class PolygonList extends LinkedList<TaxiPolygon> {
    public synchronized TaxiPolygon findFirst(GeoPoint loc, Condition<? super TaxiPolygon> condition) {
        for(TaxiPolygon polygon: this) {
            // Entries without a shape are skipped, and the condition is checked before the
            // containment test.
            if(polygon!=null && polygon.getShape() !=null && condition.test(polygon)){
                if(polygon.containsLocation(loc))
                    return polygon;
            }
        }
        return null;
    }
    public synchronized void load(JSONArray arr) {
        // A null array throws before clear(), so the current polygons are kept.
        if(arr==null) throw new NullPointerException();
        clear();
        for(Object obj: arr) {
            add(TaxiPolygon.fromJson((JSONObject)obj));
        }
    }
}

/*
 * Finds the polygon containing a location by rechecking the polygons remembered from earlier
 * lookups first, and only then scanning the shared PolygonList, skipping the remembered ones.
 */
package android.taxi.util;

import app.directions.GeoPoint;
import app.func.Condition;

public class PolygonLocator {
    private final PolygonList polygons;
    private TaxiPolygon lastFound=null;
    private TaxiPolygon previous=null;

    public PolygonLocator(PolygonList polygons) {
        if(polygons==null) throw new NullPointerException("Список полигонов polygons не должен быть null");
        this.polygons = polygons;
    }

    public synchronized TaxiPolygon find(GeoPoint location) {
        if(location==null) return null;
        // A location still inside a cached polygon is answered without walking the list.
        if(lastFound!=null && lastFound.containsLocation(location)) {
            return lastFound;
        }
        if(previous!=null && previous.containsLocation(location)) {
            return previous;
        }
        TaxiPolygon first = polygons.findFirst(location, new Condition<TaxiPolygon>() {
            @Override
            public boolean test(TaxiPolygon polygon) {
                // The remembered polygons were already rejected above, so the scan leaves them
                // out.
                return !polygon.equals(lastFound) && !polygon.equals(previous);
            }
        });
        if(first !=null && !first.equals(lastFound)) {
            lastFound = first;
            previous = lastFound;
        }
        return first;
    }
}

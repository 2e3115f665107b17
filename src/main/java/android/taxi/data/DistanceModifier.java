/*
 * Adds up travelled distance only while the current valid coordinate lies in the zone named
 * "город". Inside that zone it replaces the per-km cost with the tiered fare for the total so far.
 * The zone is looked up again on every accumulate and apply call, so leaving the zone pauses the
 * sum and stops the override without clearing the distance.
 */
package android.taxi.data;

import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.util.PolygonList;
import android.taxi.util.PolygonLocator;
import android.taxi.util.TaxiPolygon;
import app.directions.GeoPoint;
import app.directions.GpsFix;
import app.directions.TieredFare;
import app.json.JsonPath;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DistanceModifier extends RouteModifier {
  private final PolygonLocator filter;
  /**
   * Sum of the deltas passed to accumulate while inside the zone, and nothing here resets it.
   */
  private double distance = 0;

  public DistanceModifier(Integer packId) {
    this(packId == null ? null : JsonPath.getArray(AppConfig.getZones(), "id" + packId));
  }

  public DistanceModifier(JSONArray packetData) {
    PolygonList list = new PolygonList();
    if (packetData != null) {
      list.load(packetData);
    }
    this.filter = new PolygonLocator(list);
  }

  private TaxiPolygon currentZone() {
    GpsFix coord = TaxiAppController.getValidCoord();
    if (coord == null || filter == null)
      return null;

    return filter.find(GeoPoint.fromFix(coord));
  }

  @Override
  public void accumulate(double delta) {
    TaxiPolygon poly = currentZone();
    if (poly == null) {
      return;
    }
    // The zone name match ignores case.
    if (!"город".equalsIgnoreCase(poly.getName())) {
      return;
    }
    distance += delta;
  }

  @Override
  public void apply(TariffValues p, JSONObject jsonParams) {
    TaxiPolygon poly = currentZone();
    if (poly == null) {
      return;
    }
    if (!"город".equalsIgnoreCase(poly.getName())) {
      return;
    }
    TieredFare tf = AppConfig.taxometerConfig;
    // The fare is multiplied by 100 and rounded, so 12.345 becomes 1235. Without a tiered fare,
    // kmCost is left unchanged.
    if (tf != null) p.kmCost = (int) Math.round(tf.fareFor(distance) * 100.0);
  }


}

/*
 * Sets per-zone fare values from the polygon that contains the vehicle's current valid coordinate.
 * The polygons come from a JSON array, given directly or looked up in the app's zone config under
 * "id" plus the pack number, and are searched through a PolygonLocator. Each apply call runs in a
 * fixed order. It refreshes currentZone, labels the tariff owner with the zone name, updates the
 * destination point's flag and a counter, and then overwrites start, per-km and total cost with
 * the zone's costs scaled by 100.
 */
package android.taxi.data;

import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.util.PolygonList;
import android.taxi.util.PolygonLocator;
import android.taxi.util.TaxiPolygon;
import app.directions.GeoPoint;
import app.directions.GpsFix;
import app.json.JsonPath;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ArrivalModifier extends RouteModifier {
  /**
   * Counts the apply calls in which the destination point ended up flagged, and the first call
   * always counts.
   */
  private AtomicInteger counter = new AtomicInteger(0);
  private final PolygonLocator filter;
  private TaxiPolygon currentZone = null;

  public ArrivalModifier(Integer packId) {
    // A null pack id passes null on, which leaves the polygon list empty.
    this(packId == null ? null : JsonPath.getArray(AppConfig.getZones(), "id" + packId));
  }

  public ArrivalModifier(JSONArray packetData) {
    PolygonList list = new PolygonList();
    if (packetData != null) {
      list.load(packetData);
    }
    this.filter = new PolygonLocator(list);
  }

  private void checkPoint(TariffValues params) {
    GeoPoint dst = (GeoPoint) params.zones.get("point_dst");
    if (dst == null) return;
    if (!dst.getExtra()) {
      if (TariffCalculator.tryStopMeter(params)) {
        dst.setExtra(true);
      }
    }
    // While counter is 0 the point is flagged whatever tryStopMeter returned, so the first call
    // takes the counter from 0 to 1.
    if (counter.get() == 0) {
      dst.setExtra(true);
    }
    if (dst.getExtra()) {
      counter.incrementAndGet();
    }
  }

  public static void applyLabel(TariffValues params, TaxiPolygon p) {
    if (params == null) return;
    if (params.tariff == null) return;
    if (params.tariff.owner == null) return;
    String label = (p == null) ? null : p.getName();
    params.tariff.owner.setState(label);
  }

  private TaxiPolygon resolveZone() {
    GpsFix coord = TaxiAppController.getValidCoord();
    if (coord == null || filter == null)
      return null;

    return filter.find(GeoPoint.fromFix(coord));
  }

  public Float getKmCost() {
    if (currentZone == null) return null;
    return currentZone.getCostKm();
  }

  @Override
  public void apply(TariffValues p, JSONObject jsonParams) {
    refresh();
    applyLabel(p, currentZone);
    checkPoint(p);
    if (this.getStartCost() != null) {
      // Costs are scaled by 100 and rounded, so a zone start cost of 2.5 gives 250. A null cost,
      // or no zone, leaves the field as it was.
      p.startCost = (int) Math.round(this.getStartCost() * 100.0);
    }
    if (this.getKmCost() != null) {
      p.kmCost = (int) Math.round(this.getKmCost() * 100.0);
    }
    if (this.getMinCost() != null) {
      p.totalCost = (int) Math.round(this.getMinCost() * 100.0);
    }
  }

  public Float getStartCost() {
    if (currentZone == null) return null;
    return currentZone.getCostUp();
  }

  public Float getMinCost() {
    if (currentZone == null) return null;
    return currentZone.getCostMin();
  }

  public void refresh() {
    currentZone = this.resolveZone();
  }

  public int getCounter() {
    return counter.get();
  }

}

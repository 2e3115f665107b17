/*
 * Works out a route's current costs from its day and night rates and a chain of RouteModifier
 * objects. compute builds a fresh TariffValues from the rates that fit the time of day plus the
 * current destination point. It then lets each modifier rewrite those values in the order they
 * were added, so a later modifier overrides an earlier one. The result is cached in computed until
 * recompute replaces it. refresh can pin a copy in snapshot, which the start and total cost
 * getters prefer. Accumulated distance is passed on to every modifier.
 */
package android.taxi.data;

import android.taxi.TaxiAppController;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.QueryPacket;
import android.taxi.meter.Taxometer;
import android.taxi.util.ParamMap;
import android.taxi.util.TaxiPolygon;
import app.directions.GeoPoint;
import app.directions.Utils;

import java.util.LinkedList;

import org.json.simple.JSONObject;

public class RouteCalculator {
  public TariffValues snapshot = null;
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

  protected static final Utils helper = Utils.getInstance();

  protected Taxometer owner;

  private LinkedList<RouteModifier> modifiers = new LinkedList<RouteModifier>();

  public RouteCalculator() {
    // Takes the day bounds from RouteSegment only while this class's own static bounds are unset,
    // since the two classes keep separate static fields.
    if (dayStart == null || dayEnd == null) {
      dayStart = RouteSegment.dayStart;
      dayEnd = RouteSegment.dayEnd;
    }
  }

  public RouteCalculator(RouteSegment s) {
    this();

    routeId = s.routeId;
    label = s.label;
    dayNight = s.dayNight;
    km = s.km;
    stay = s.stay;
    start = s.start;
    km2 = s.km2;
    stay2 = s.stay2;
    start2 = s.start2;
    type = s.type;
    visible = s.visible;
    owner = s.owner;
  }

  private TariffValues compute(JSONObject jsonParams) {
    // The destination point is the current valid coordinate, read when compute runs.
    ParamMap<TaxiPolygon> zones = ParamMap.of("point_dst", GeoPoint.fromFix(TaxiAppController.getValidCoord()));
    final TariffValues c = new TariffValues(getKm(), getStart(), getStay(), 0, this, zones);
    for (RouteModifier modifier : modifiers) {
      modifier.apply(c, jsonParams);
    }
    return c;
  }

  TariffValues computed = null;

  /**
   * Builds the values once, with empty JSON params, on first use. Later calls return the cached
   * object until recompute runs.
   */
  private synchronized TariffValues getComputed() {
    if (computed == null) {
      this.computed = compute(new JSONObject());
    }
    return computed;
  }

  public int getStart() {
    // Night rates apply only when dayNight is non-zero and the clock is outside the day range.
    if (isDayTime() || dayNight == 0) {
      return start;
    } else {
      return start2;
    }
  }

  public int getKm() {
    if (isDayTime() || dayNight == 0) {
      return km;
    } else {
      return km2;
    }
  }

  public int getStay() {
    if (isDayTime() || dayNight == 0) {
      return stay;
    } else {
      return stay2;
    }
  }

  public RouteCalculator addModifiers(RouteModifier... mods) {
    for (RouteModifier mod : mods) {
      this.modifiers.add(mod);
    }
    return this;
  }

  /**
   * Returns the first modifier, in insertion order, that is of the given type or a subclass, or
   * null if there is none.
   */
  public <T extends RouteModifier> T findModifier(Class<T> modifier) {
    for (RouteModifier modi : this.modifiers) {
      if (modifier.isInstance(modi)) {
        @SuppressWarnings("unchecked")
        T result = (T) modi;
        return result;
      }
    }
    return null;
  }

  public short getRouteId() {
    return routeId;
  }

  public void accumulate(double delta) {
    for (RouteModifier x : this.modifiers) {
      x.accumulate(delta);

    }
  }

  public static TimeOfDay dayStart;
  public static TimeOfDay dayEnd;

  public void setOwner(Taxometer owner) {
    this.owner = owner;
  }

  public synchronized void recompute(JSONObject params) {
    computed = compute(params);
  }

  public String getLabelText() {
    String suffix = "";
    // The day or night suffix is added only when dayNight is exactly 1.
    if (dayNight == 1) {
      boolean isDay = this.isDayTime();
      suffix = isDay ? " дневной" : " ночной";
    }
    return this.label + suffix;
  }

  public void refresh() {
    // Pins the current cached values. getStartCost and getTotalCost prefer them when they are
    // non-zero.
    snapshot = getComputed();
  }

  public int getStartCost() {
    TariffValues p = snapshot != null && snapshot.startCost != 0 ? snapshot : getComputed();
    return p.startCost;
  }

  public int getKmCost() {
    // Per-km cost and hourly rate always come from the live computed values, never from snapshot.
    TariffValues p = getComputed();
    return p.kmCost;
  }

  public double getCostPerSecond() {
    double hourlyRate = getHourlyRate();
    // For example, 5400 cents an hour gives 1.5 cents a second.
    return hourlyRate / 3600.0;
  }

  public int getHourlyRate() {
    TariffValues p = getComputed();
    return p.hourlyRate;
  }

  public int getTotalCost() {
    TariffValues p = snapshot != null && snapshot.totalCost != 0 ? snapshot : getComputed();
    return p.totalCost;
  }

  public boolean isDayTime() {
    // While the bounds are unknown, every call sends a query packet of type 10 and treats the time
    // as day.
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
        .append(',').append("dn=").append(dayNight).toString();
  }
}

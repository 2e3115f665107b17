/*
 * Zeroes the start, per-km, hourly and total costs whenever a route calculator applies its
 * modifiers.
 */
package android.taxi.data;

import org.json.simple.JSONObject;

public class ResetModifier extends RouteModifier {

  @Override
  public void apply(TariffValues p, JSONObject jsonParams) {
    p.startCost = 0;
    p.kmCost = 0;
    p.hourlyRate = 0;
    p.totalCost = 0;
  }

}

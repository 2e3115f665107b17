/*
 * Base for tariff modifiers: apply rewrites the values, and accumulate can track distance but does
 * nothing by default.
 */
package android.taxi.data;

import org.json.simple.JSONObject;

public abstract class RouteModifier {
  public void accumulate(double delta) {}

  public abstract void apply(TariffValues p, JSONObject jsonParams);
}

/*
 * Adds the cost of the owner's stay time to the running total; FixedPriceModifier reuses
 * calcStayCost.
 */
package android.taxi.data;

import org.json.simple.JSONObject;

public class DistanceFare extends RouteModifier {

	public static final double calcStayCost(TariffValues values) {
		RouteCalculator tariff = (values != null ? values.tariff : null);
		if (tariff == null) return 0;
		if (tariff.owner != null && tariff.computed != null) {
			// The hourly rate in cents, divided by 100 and by 3600, is multiplied by
			// getStayTime(). For example, a rate of 36000 and a stay of 600 give 0.1 × 600 = 60.0,
			// which apply turns into 6000 cents.
			return (values.hourlyRate / 100d / 3600) * tariff.owner.getStayTime();
		}
		return 0;
	}

	private int toCents(double value) {
		return (int) Math.round(value * 100d);
	}

	@Override
	public void apply(TariffValues values, JSONObject tariffZone) {
		values.totalCost += toCents(calcStayCost(values));
	}
}

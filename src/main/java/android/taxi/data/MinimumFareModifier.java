/*
 * Enforces a minimum fare: a running total below the minimum is raised to it.
 */
package android.taxi.data;

import org.json.simple.JSONObject;

public class MinimumFareModifier extends RouteModifier {

	private int minimumCents;

	public MinimumFareModifier(double minFare) {
		setMinimumCents(minFare);
	}

	@Override
	public void apply(TariffValues values, JSONObject tariffZone) {
		if (minimumCents > values.totalCost) values.totalCost = minimumCents;
	}

	public void setMinimumCents(double minFare) {
		// The fare is stored in cents and rounded: 2.5 becomes 250, so a total of 180 is raised to
		// 250.
		this.minimumCents = (int) Math.round(minFare * 100d);
	}
}

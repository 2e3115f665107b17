/*
 * Raises the snapshot's total to the running total when that is larger; it never lowers it and
 * skips when there is no snapshot.
 */
package android.taxi.data;

import org.json.simple.JSONObject;

public class MaxTotalModifier extends RouteModifier {

	@Override
	public void apply(TariffValues values, JSONObject tariffZone) {
		if (values.tariff.snapshot == null) return;
		if (values.totalCost > values.tariff.snapshot.totalCost) {
			values.tariff.snapshot.totalCost = values.totalCost;
		}
	}
}

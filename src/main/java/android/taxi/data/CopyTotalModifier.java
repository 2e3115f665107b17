/*
 * Overwrites the tariff snapshot's total with the running total, and does nothing when there is no
 * snapshot.
 */
package android.taxi.data;

import org.json.simple.JSONObject;

public class CopyTotalModifier extends RouteModifier {

	@Override
	public void apply(TariffValues values, JSONObject tariffZone) {
		if (values.tariff.snapshot == null) return;
		values.tariff.snapshot.totalCost = values.totalCost;
	}
}

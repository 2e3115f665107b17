/*
 * Replaces the computed fare with a fixed amount taken from a JSON string. It can add the stay
 * cost to that amount, and it flags the owner as using a server cost. Start and distance costs are
 * zeroed, the total is rewritten in cents, and the snapshot is synced to that total when a
 * snapshot exists.
 */
package android.taxi.data;

import android.util.Log;

import app.json.JsonPath;

import org.json.simple.JSONObject;

public class FixedPriceModifier extends RouteModifier {

	private final JSONObject fixedPriceData;
	private final boolean includeStay;
	private boolean applied = false;

	public FixedPriceModifier(String fixedPriceStr, boolean includeStay) {
		// When parsing yields null, apply does nothing, so the modifier stays inert.
		fixedPriceData = JsonPath.parseObject(fixedPriceStr);
		this.includeStay = includeStay;
	}

	private void markApplied(TariffValues values) {
		// setServerCost(true) runs at most once per modifier instance.
		if (applied) return;
		applied = true;
		values.tariff.owner.setServerCost(true);
	}

	private double stayCost(TariffValues values) {
		if (!includeStay) return 0;
		return DistanceFare.calcStayCost(values);
	}

	private int toCents(double value) {
		return (int) Math.round(value * 100d);
	}

	@Override
	public void apply(TariffValues values, JSONObject tariffZone) {
		if (fixedPriceData == null) return;
		// The amount is read in currency units, not cents. Without an amount, no field is touched
		// and the owner is not flagged.
		Float fixedPrice = JsonPath.getFloat(fixedPriceData, "amount");
		if (fixedPrice == null) return;
		markApplied(values);
		values.startCost = 0;
		values.kmCost = 0;
		double stayCost = stayCost(values);
		Log.i("TOFixPrice", "stay: " + stayCost);
		// Rounds once over the sum: an amount of 250.5 plus a stay of 60.0 gives 31050 cents.
		values.totalCost = toCents(fixedPrice + stayCost);
		if (values.tariff.snapshot != null) values.tariff.snapshot.totalCost = values.totalCost;
	}
}

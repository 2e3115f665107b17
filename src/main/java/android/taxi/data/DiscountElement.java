package android.taxi.data;

import java.util.HashMap;

import app.directions.Utils;

import org.json.simple.JSONObject;

/**
 * Applies the "mul" and "add" factors read from the tariff's cost tags to the fare values; neutral
 * factors (1 and 0) leave the values untouched.
 */
public class DiscountElement extends RouteModifier {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(DiscountElement.class);

	private final Utils tagParser = Utils.getInstance();

	private float multiplier = 1f;
	private float addend = 0;
	private boolean applied = false;

	/**
	 * A missing key falls back to the neutral factor. "add" is scaled by 100, e.g. add=1.5 becomes
	 * 150. A malformed number throws NumberFormatException.
	 */
	private String parseTags(String tags) {
		HashMap<String, String> m = tagParser.parseTransform(tags);
		multiplier = (m.get("mul") == null) ? 1f : Float.parseFloat(m.get("mul"));
		addend = (m.get("add") == null) ? 0 : 100 * Float.parseFloat(m.get("add"));
		return m.get("name");
	}

	@Override
	public void apply(TariffValues values, JSONObject state) {
		// Tags are parsed once per instance; later calls reuse the cached factors even if
		// tariff.label changes.
		if (!applied
				&& values.tariff.label != null) {
			parseTags(values.tariff.label);
			applied = true;
			log.debug(String.format("MUL: %.1f, ADD: %.1f", multiplier, addend));
		}

		if (multiplier != 1f || addend != 0) {
			// The addend goes only to startCost and totalCost; kmCost and hourlyRate are only
			// scaled.
			values.startCost = Math.round(values.startCost * multiplier + addend);
			values.kmCost = Math.round(values.kmCost * multiplier);
			values.hourlyRate = Math.round(values.hourlyRate * multiplier);
			values.totalCost = Math.round(values.totalCost * multiplier + addend);
		}
	}
}

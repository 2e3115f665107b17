/*
 * Picks the logo drawable for a city from a JSON object that maps city ids to resource numbers.
 */
package android.taxi.util;

import java.util.Map;

import app.json.JsonPath;
import org.json.simple.JSONObject;
import ru.elite.client.R;

public class Theme
{
	public final int styleResId, buttonResId, freeButtonResId;

	public final JSONObject logoByCity;

	public Theme(int styleResId, int buttonResId, int freeButtonResId, JSONObject logoByCity)
	{
		this.styleResId = styleResId;
		this.buttonResId = buttonResId;
		this.freeButtonResId = freeButtonResId;

		this.logoByCity = logoByCity;
	}

	public int logoFor(String cityId)
	{
		// Without a map, or with an empty one, every city gets the built-in logo.
		if (logoByCity == null || logoByCity.isEmpty())
			return R.drawable.logo;

		Integer val = JsonPath.getInteger(logoByCity, cityId);
		if (val != null)
			return val;

		// An unknown city gets the first entry's value in the HashMap's iteration order, which
		// need not be the order of the JSON text.
		return ((Number) ((Map.Entry) logoByCity.entrySet().iterator().next()).getValue()).intValue();
	}
}

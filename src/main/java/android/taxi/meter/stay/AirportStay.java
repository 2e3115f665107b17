/*
 * Reads a number of minutes from the order's pickup address into the tariff's start and start2
 * fields, then switches per-km and standing rates by where GPS fixes fall. handleLocation checks
 * each fix against the loaded airport areas and district places before the base meter handles it.
 * It advances a state machine from before the pickup zone, through it, to a destination zone of
 * the other kind and beyond.
 */
package android.taxi.meter.stay;

import android.taxi.AppConfig;
import android.taxi.OrderManager;
import android.taxi.data.CityZone;
import android.taxi.data.OrderFilter;
import android.taxi.data.OrderPos;
import android.taxi.data.PlaceZone;
import android.taxi.data.RouteCalculator;
import android.taxi.meter.Taxometer;
import android.util.Log;

import app.directions.GeoPoint;
import app.directions.GpsFix;
import app.json.JsonPath;

import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AirportStay extends Taxometer
{

	// Trip progress relative to the pickup and destination areas
	private enum AirportState
	{
		BEFORESRCAREA, INSRCAREA, BEFOREDSTAREA, INDSTAREA, AFTERDSTAREA
	}

	private enum AreaKind
	{
		AIRPORT, DISTRICT
	}

	private LinkedList<PlaceZone> airportAreas = new LinkedList<PlaceZone>();

	private LinkedList<CityZone> districtPlaces = new LinkedList<CityZone>();

	private AirportState airportState;

	private long startTime2 = System.currentTimeMillis();

	private AreaKind startArea = null;

	private AreaKind endArea = null;

	private Integer airportMinutes;

	public AirportStay(final RouteCalculator tariff)
	{
		super(tariff);
		airportState = AirportState.BEFORESRCAREA;
		applyStayRate(false);
		try
		{
			String fromAddress = null;
			String airportPart = null;
			OrderPos pos = OrderManager.getOrderPos();
			if (pos != null && pos.order != null)
				fromAddress = pos.order.fromAddress;
			if (fromAddress != null && fromAddress.contains("|"))
				airportPart = fromAddress.split("\\|", -1)[1];
			if (airportPart == null)
				airportMinutes = 0;
			else
			{
				// add up the first 3-4 digit number and the ones joined to it with '+'
				Pattern p = Pattern.compile("(\\D|^)(\\d{3,4})(\\D|$)([^\\d\\+]*(\\+[^\\d\\+]*\\d{3,4})(\\D|$))*");
				Matcher m = p.matcher(airportPart);
				// Only 3-4 digit numbers count. Spaced input such as "a 120 + 090" matches " 120 +
				// 090", and the loop below sums 120 and 90 into 210.
				String str = (m.find()) ? m.group() : "";
				p = Pattern.compile("(\\D|^)(\\d{3,4})(\\D|$)");
				m = p.matcher(str);
				int sum = 0;
				while (m.find())
					sum += parseIntOrDefault(m.group(2), 0);
				airportMinutes = sum;
			}
			// Example: 210 minutes sets start and start2 to 21000.
			tariff.start = airportMinutes * 100;
			tariff.start2 = airportMinutes * 100;
			loadDistrictPlaces();
			loadAirportAreas();
		}
		catch (Exception ex)
		{
			Log.e("AirPortTaxometr", "exception: ", ex);
		}
	}

	/**
	 * Returns the first non-null filter whose matches accepts the point. Returns null when none
	 * does or the collection is empty.
	 */
	private OrderFilter findArea(final Collection<? extends OrderFilter> filters, final GeoPoint point)
	{
		for (OrderFilter filter : filters)
			if (filter != null && filter.matches(point))
				return filter;
		return null;
	}

	private Integer parseIntOrDefault(final String str, final Integer defVal)
	{
		if (str == null)
			return defVal;
		try
		{
			return Integer.parseInt(str);
		}
		catch (NumberFormatException ex)
		{
			return defVal;
		}
	}

	@Override
	public synchronized void addPosition(final GpsFix pos)
	{
		// Zone handling runs first so the tariff rates are already switched when the base class
		// takes this fix.
		handleLocation(pos);
		super.addPosition(pos);
	}

	private void handleLocation(final GpsFix pos)
	{
		if (pos == null)
			return;

		GeoPoint geo = new GeoPoint(pos.lat, pos.lon);

		AreaKind area = null;

		if (findArea(airportAreas, geo) != null)
			area = AreaKind.AIRPORT;

		// Checked after airports, so a point inside both kinds of zone counts as DISTRICT.
		if (findArea(districtPlaces, geo) != null)
			area = AreaKind.DISTRICT;

		switch (airportState)
		{
		// Outside every zone the rates stay on. The first zone entered fixes startArea and turns
		// them off.
		case BEFORESRCAREA:
			applyStayRate(true);
			if (area != null && startArea == null)
			{
				startArea = area;
				airportState = AirportState.INSRCAREA;
				applyStayRate(false);
			}
			break;
		case INSRCAREA:
			applyStayRate(false);
			// Leaving all zones, or reaching a zone of the other kind, ends the pickup stage; only
			// the second case records endArea.
			if (area == null || !startArea.equals(area))
			{
				if (area != null)
					endArea = area;
				airportState = AirportState.BEFOREDSTAREA;
			}
			break;
		case BEFOREDSTAREA:
			applyStayRate(false);
			if (area != null && !startArea.equals(area))
			{
				endArea = area;
				airportState = AirportState.INDSTAREA;
			}
			break;
		// Leaving the destination kind of zone switches rates back on.
		case INDSTAREA:
			applyStayRate(false);
			if (area == null || !area.equals(endArea))
			{
				airportState = AirportState.AFTERDSTAREA;
				applyStayRate(true);
			}
			break;
		case AFTERDSTAREA:
			applyStayRate(area == null);
			break;
		}
	}

	/**
	 * Rates are non-zero only when AppConfig.debugEnabled is set and on is true; every other case
	 * zeroes km, km2, stay and stay2.
	 */
	private void applyStayRate(boolean on)
	{
		if (AppConfig.debugEnabled && on)
		{
			tariff.km = tariff.km2 = 2100;
			tariff.stay = tariff.stay2 = 54000;
		}
		else
		{
			tariff.km = tariff.km2 = 0;
			tariff.stay = tariff.stay2 = 0;
		}
	}

	/**
	 * Adds a PlaceZone for each JSON object in the "areas" array of the zone data and skips other
	 * entries. Adds nothing if the data or the array is missing.
	 */
	private synchronized void loadAirportAreas()
	{
		AppConfig.lazyZones.get(data -> {
			if (data == null)
				return;
			JSONArray areas = JsonPath.getArray(data, "areas");
			if (areas == null)
				return;
			for (Object obj : areas)
			{
				if (!(obj instanceof JSONObject))
					continue;
				JSONObject areaObj = (JSONObject) obj;
				PlaceZone area = PlaceZone.fromJson(areaObj);
				airportAreas.add(area);
			}
		});
	}

	/**
	 * Works like loadAirportAreas but builds CityZone entries from the "places" array.
	 */
	private synchronized void loadDistrictPlaces()
	{
		AppConfig.lazyZones.get(data -> {
			if (data == null)
				return;
			JSONArray places = JsonPath.getArray(data, "places");
			if (places == null)
				return;
			for (Object obj : places)
			{
				if (!(obj instanceof JSONObject))
					continue;
				JSONObject placeObj = (JSONObject) obj;
				CityZone place = CityZone.fromJson(placeObj);
				districtPlaces.add(place);
			}
		});
	}

}

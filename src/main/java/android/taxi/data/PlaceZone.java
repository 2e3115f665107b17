/*
 * A named zone with a place id, parsed from JSON, that acts as an OrderFilter: a point matches
 * when it lies inside the zone's polygon. The zone and place ids are stored but not read by any
 * code here.
 */
package android.taxi.data;

import app.directions.GeoPoint;
import app.json.JsonPath;

import org.json.simple.JSONObject;

public class PlaceZone implements OrderFilter {
	private Integer zoneId;
	private String name;
	private Integer placeId;
	private Polygon polygon;

	public PlaceZone(Integer zoneId, String name, Integer placeId, Polygon polygon) {
		this.zoneId = zoneId;
		this.name = name;
		this.placeId = placeId;
		this.polygon = polygon;
	}

	public static PlaceZone fromJson(JSONObject jsonObject) {
		// A null JSON object gives a null zone.
		if (jsonObject == null) return null;
		return new PlaceZone(JsonPath.getInteger(jsonObject, "id"),
				JsonPath.getString(jsonObject, "name"),
				JsonPath.getInteger(jsonObject, "place_id"),
				Polygon.fromJson(JsonPath.getArray(jsonObject, "polygon")));
	}

	@Override
	public boolean matches(GeoPoint point) {
		// A zone without a polygon matches no point.
		if (polygon == null) return false;
		return polygon.containsPoint(point);
	}

	@Override
	public String toString() {
		// Returns the text "null" instead of a null reference.
		if (name == null) return "null";
		return name;
	}
}

/*
 * A named city zone parsed from JSON that acts as an OrderFilter: a point matches when it lies
 * inside the zone's polygon, as tested by Polygon.containsPoint. The zone id is stored but not
 * read by any code here.
 */
package android.taxi.data;

import app.directions.GeoPoint;
import app.json.JsonPath;

import org.json.simple.JSONObject;

public class CityZone implements OrderFilter {
	private Integer zoneId;
	private String name;
	private Polygon polygon;

	public CityZone(Integer zoneId, String name, Polygon polygon) {
		this.zoneId = zoneId;
		this.name = name;
		this.polygon = polygon;
	}

	public static CityZone fromJson(JSONObject jsonObject) {
		// A null JSON object gives a null zone rather than an empty one.
		if (jsonObject == null) return null;
		return new CityZone(JsonPath.getInteger(jsonObject, "id"),
				JsonPath.getString(jsonObject, "name"),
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
		// Returns the text "null" rather than a null reference, so the zone can be shown in lists.
		if (name == null) return "null";
		return name;
	}
}

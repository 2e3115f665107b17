package android.taxi.data;

import app.json.JsonPath;

import java.util.LinkedList;

import org.json.simple.JSONArray;

/**
 * Vertices in order, closed implicitly from the last back to the first. containsPoint uses locals,
 * not these fields.
 */
public class Polygon extends LinkedList<GeoPoint> {

	private GeoPoint startPoint = new GeoPoint(0, 0);
	private GeoPoint endPoint = new GeoPoint(0, 0);

	public static Polygon fromJson(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		Polygon polygon = new Polygon();
		for (Object object : jsonArray) {
			// Non-array entries and entries with fewer than two numbers are skipped, so the result
			// may be shorter or empty.
			if (!(object instanceof JSONArray)) continue;
			JSONArray point = (JSONArray) object;
			if (point.size() < 2) continue;
			polygon.add(new GeoPoint(JsonPath.getNumberAt(point, 0).floatValue(), JsonPath.getNumberAt(point, 1).floatValue()));
		}
		return polygon;
	}

	/**
	 * Counts edges crossed above the point at its x; an odd count means inside. Points on a vertex
	 * or edge count as inside.
	 */
	public boolean containsPoint(GeoPoint pointCoord) {
		if (isEmpty()) return false;
		int intersections = 0;
		GeoPoint startPoint;
		// Seeding with the last vertex makes the first edge run last→first, closing the ring.
		GeoPoint endPoint = getLast();
		if (size() == 1) {
			if (pointCoord.y == endPoint.y && pointCoord.x == endPoint.x) {
				return true;
			} else {
				return false;
			}
		} else {
		// проходим по полигону
			for (GeoPoint coord : this) {
				startPoint = endPoint;
				endPoint = coord;
				// находимся ли в интервале, над которым расположен полигон
				if (pointCoord.x < Math.min(startPoint.x, endPoint.x) || pointCoord.x > Math.max(startPoint.x, endPoint.x)) {
					continue;
				}
				// находимся ли в вершине
				if (pointCoord.y == endPoint.y && pointCoord.x == endPoint.x) {
					return true;
				}
				// находимся ли на горизонтали
				if (endPoint.x == startPoint.x && pointCoord.x != endPoint.x) {
					continue;
				}
				double y;
				if (endPoint.x == startPoint.x) {
					y = pointCoord.y;
				} else {
					// Edge height at the point's x: edge (0,0)-(10,20) at x=5 gives y=10.
					y = (endPoint.y - startPoint.y) * ((pointCoord.x - startPoint.x) / (endPoint.x - startPoint.x)) + startPoint.y;
				}
				// находимся ли на границе
				if ((y > startPoint.y && y < endPoint.y) || (y > endPoint.y && y < startPoint.y) || y == endPoint.y) {
					if (y == pointCoord.y) {
						return true;
					} else if (y > pointCoord.y) {
						intersections++; // пересечение на границе
					}
				}
			}
		}
		return (intersections & 1) != 0;
	}
}

/*
 * A polygon kept as a linked list of GeoPoints, built from a JSON array of coordinate pairs. It
 * tests whether a point lies inside by counting the edges crossed on the larger-lng side of the
 * point; points on a vertex or on an edge count as inside.
 */
package android.taxi.data;

import app.directions.GeoPoint;
import app.json.JsonPath;

import java.util.LinkedList;

import org.json.simple.JSONArray;

public class Polygon extends LinkedList<GeoPoint> {

	private GeoPoint startPoint = new GeoPoint(0, 0);
	private GeoPoint endPoint = new GeoPoint(0, 0);

	public static Polygon fromJson(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		Polygon polygon = new Polygon();
		for (Object object : jsonArray) {
			// Elements that are not arrays, or that hold fewer than two values, are skipped
			// silently, so malformed input gives a shorter polygon rather than an error.
			if (!(object instanceof JSONArray)) continue;
			JSONArray point = (JSONArray) object;
			if (point.size() < 2) continue;
			polygon.add(new GeoPoint(JsonPath.getFloatAt(point, 0).floatValue(), JsonPath.getFloatAt(point, 1).floatValue()));
		}
		return polygon;
	}

	public boolean containsPoint(GeoPoint pointCoord) {
		if (isEmpty()) return false;
		int intersections = 0;
		GeoPoint startPoint;
		// Starting from the last vertex makes the first edge run from the last vertex to the
		// first, closing the ring.
		GeoPoint endPoint = getLast();
		// A one-point polygon contains only that exact point.
		if (size() == 1) {
			if (pointCoord.lng == endPoint.lng && pointCoord.lat == endPoint.lat) {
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
				if (pointCoord.lat < Math.min(startPoint.lat, endPoint.lat) || pointCoord.lat > Math.max(startPoint.lat, endPoint.lat)) {
					continue;
				}
				// находимся ли в вершине
				if (pointCoord.lng == endPoint.lng && pointCoord.lat == endPoint.lat) {
					return true;
				}
				// находимся ли на горизонтали
				if (endPoint.lat == startPoint.lat && pointCoord.lat != endPoint.lat) {
					continue;
				}
				double y;
				if (endPoint.lat == startPoint.lat) {
					y = pointCoord.lng;
				} else {
					// The edge's lng is interpolated at the point's lat. For the square with
					// vertices (lat, lng) of (0,0), (0,2), (2,2) and (2,0), and the point (1,1),
					// the two horizontal edges are skipped. The edge from (2,0) to (0,0) gives y =
					// 0, which is not greater than 1. The edge from (0,2) to (2,2) gives y = 2 >
					// 1, so the count is 1 and the result is odd, meaning inside.
					y = (endPoint.lng - startPoint.lng) * ((pointCoord.lat - startPoint.lat) / (endPoint.lat - startPoint.lat)) + startPoint.lng;
				}
				// находимся ли на границе
				if ((y > startPoint.lng && y < endPoint.lng) || (y > endPoint.lng && y < startPoint.lng) || y == endPoint.lng) {
					if (y == pointCoord.lng) {
						return true;
					} else if (y > pointCoord.lng) {
						intersections++; // пересечение на границе
					}
				}
			}
		}
		return (intersections & 1) != 0;
	}
}

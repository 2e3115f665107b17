package app.geometry;

/**
 * Polygon given by its vertices as interleaved pairs: lat0, lng0, lat1, lng1, ... The ring closes
 * by itself (last vertex to first). A trailing unpaired value is ignored.
 */
public class PolygonShape {
    private final float[] coords;
    private final int count;
    private final PolygonBounds bounds;

    public PolygonShape(float[] coords) {
        this.coords = coords.clone();
        this.count = coords.length / 2;
        float minLat = Float.POSITIVE_INFINITY, minLng = Float.POSITIVE_INFINITY;
        float maxLat = Float.NEGATIVE_INFINITY, maxLng = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            float lat = coords[2 * i];
            float lng = coords[2 * i + 1];
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLng = Math.min(minLng, lng);
            maxLng = Math.max(maxLng, lng);
        }
        // With no vertex the box is empty (min > max), so it contains nothing.
        this.bounds = new PolygonBounds(minLat, minLng, maxLat, maxLng);
    }

    public PolygonBounds getBounds() {
        return bounds;
    }

    /**
     * Even-odd rule: a ray from the point towards growing longitude crosses the boundary an odd
     * number of times when the point is inside. Fewer than 3 vertices contain nothing.
     */
    public boolean contains(float lat, float lng) {
        if (count < 3) return false;
        boolean inside = false;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            float latI = coords[2 * i], lngI = coords[2 * i + 1];
            float latJ = coords[2 * j], lngJ = coords[2 * j + 1];
            // The edge straddles the point's latitude (half-open, so a shared vertex counts once)
            // and crosses it east of the point.
            if ((latI > lat) != (latJ > lat)) {
                double crossLng = lngI + (double) (lat - latI) * (lngJ - lngI) / (latJ - latI);
                if (lng < crossLng) inside = !inside;
            }
        }
        return inside;
    }
}

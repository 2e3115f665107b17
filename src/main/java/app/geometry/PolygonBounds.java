package app.geometry;

/**
 * Bounding box of a polygon, in latitude and longitude.
 */
public class PolygonBounds {
    private final float minLat;
    private final float minLng;
    private final float maxLat;
    private final float maxLng;

    public PolygonBounds(float minLat, float minLng, float maxLat, float maxLng) {
        this.minLat = minLat;
        this.minLng = minLng;
        this.maxLat = maxLat;
        this.maxLng = maxLng;
    }

    /**
     * Points on the edges count as inside.
     */
    public boolean contains(float lat, float lng) {
        return lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng;
    }
}

/*
 * Tests a geographic point against a filter and returns true on a match.
 */
package android.taxi.data;

public interface OrderFilter {
  public boolean matches(app.directions.GeoPoint point);
}

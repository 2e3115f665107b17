/*
 * Builds a route from Directions-style JSON. parseRoutes reads the status and, only when it is
 * "OK", the first route's bounds plus each leg's distance, duration and decoded step polylines.
 * The static factories get that JSON either by a GET on a URL from buildUrl (fetchRoute via parse)
 * or by a gzip JSON POST (fetchFromTemplate). They then chain the setters to attach the URL, raw
 * JSON and the origin and destination arrays. Coordinates are JSONArrays of [lat, lng].
 */
package app.directions;

import app.json.JsonArrays;
import app.json.JsonObjects;
import app.json.JsonPath;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Ответ Direction Service
 */
public class DirectionsResponse {

  /**
   * Points of every step of every leg of the first route, joined in order; stays empty when the
   * status is not OK.
   */
  private final LinkedList<GeoPoint> path = new LinkedList<GeoPoint>();
  private String url = null;
  private String rawJson = null;
  private String status = null;
  private String errorMessage = null;
  private double totalDistance = 0.0;
  private int totalDuration = 0;
  private JSONArray bounds = null;
  private JSONArray origin = null;
  private JSONArray destination = null;

  public DirectionsResponse(JSONObject data) {
    parseRoutes(data);
  }

  /**
   * Парсит json-строку в объект {@link DirectionsResponse}
   * @param url адрес запроса
   */
  public static DirectionsResponse parse(String url) throws IOException {
    // The payload is kept as rawJson so callers can store or reparse it.
    String payload = Utils.httpGet(url);
    JSONObject data = JsonPath.parseObject(payload);

    // A null parse result becomes an IOException; a response with a non-OK status still returns an
    // object, so callers must check isOk.
    if (data == null) {
      throw new IOException("response is empty or not in json format");
    } else {
      return new DirectionsResponse(data)
              .setUrl(url)
              .setRawJson(payload);
    }
  }

  /**
   * Fills the template with origin as "src" and destination as "dst", then reads the route from
   * its "data" object. The url kept is the Directions URL for the same points.
   */
  public static DirectionsResponse fetchFromTemplate(
          String template, JSONArray origin, JSONArray destination
  ) throws IOException {

    // Posts {"src": origin, "dst": destination} gzip-encoded to the template address and reads the
    // route from the response's "data" object. The stored url is rebuilt with buildUrl, and
    // rawJson holds only the "data" object re-serialised.
    JSONObject response = JsonPath.parseObject(
            Utils.postGzipJson(template, JsonObjects.of("src", origin, "dst", destination))
    );

    JSONObject data = JsonPath.getObject(response, "data");

    if (data == null) {
      throw new IOException("response is empty or not in json format");
    } else {
      return new DirectionsResponse(data)
              .setUrl(buildUrl(origin, destination))
              .setRawJson(data.toJSONString())
              .setOrigin(origin)
              .setDestination(destination);
    }
  }

  /**
   * Построение маршрута
   *
   * @param origin      координата начала маршрута
   * @param destination координата конца маршрута
   */
  public static DirectionsResponse fetchRoute(JSONArray origin, JSONArray destination)
          throws IOException {

    return parse(buildUrl(origin, destination))
            .setOrigin(origin)
            .setDestination(destination);
  }

  /**
   * Декодер polyline-encoded последовательности
   *
   * @param points         закодированная строка
   * @param isSubsequences удалить первую точку
   */
  private LinkedList<GeoPoint> decodePolyline(String points, boolean isSubsequences) {
    // Each coordinate is a run of 5-bit chunks offset by 63; a chunk with bit 0x20 set means more
    // chunks follow. The low bit of the collected value marks a negative delta, and each delta
    // adds to the previous point. For example, 'A' (65) gives b = 2, which ends the value: result
    // 2, even, delta 1, i.e. 0.00001 degrees. "??" decodes to a zero step in both coordinates.
    LinkedList<GeoPoint> path = new LinkedList<GeoPoint>();

    int index = 0;
    int length = points.length();

    int shift = 0;
    int result = 0;

    int lat = 0;
    int lng = 0;

    while (index < length) {
      int b;
      shift = 0;
      result = 0;

      do {
        b = points.charAt(index++) - 63;
        result |= (b & 0x1F) << shift;
        shift += 5;
      } while (b >= 0x20);

      // Zigzag decoding: result 3 (odd) gives ~1 = -2, and result 4 gives 2.
      int deltaLat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

      lat += deltaLat;
      shift = 0;
      result = 0;

      do {
        b = points.charAt(index++) - 63;
        result |= (b & 0x1F) << shift;
        shift += 5;
      } while (b >= 0x20);

      int deltaLng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

      lng += deltaLng;

      // Running totals are in units of 1e-5 degrees, so 5575580 becomes 55.7558.
      path.add(
              new GeoPoint(lat / 1E5, lng / 1E5)
      );
    }

    // parseRoutes asks for this on every step after the first in a leg, so that step's first
    // decoded point is dropped.
    if (isSubsequences) {
      path.removeFirst();
    }

    return path;
  }

  /**
   * Парсим границы маршрута
   * @param bounds границы маршрута
   */
  private void parseBounds(JSONObject bounds) {
    this.bounds = JsonArrays.of(
            JsonArrays.of(
                    JsonPath.resolve(bounds, "southwest/lat").asDouble(),
                    JsonPath.resolve(bounds, "southwest/lng").asDouble()
            ),
            JsonArrays.of(
                    JsonPath.resolve(bounds, "northeast/lat").asDouble(),
                    JsonPath.resolve(bounds, "northeast/lng").asDouble()
            )
    );
  }

  /**
   * Генерируем адрес для запроса маршрута
   */
  public static String buildUrl(JSONArray origin, JSONArray destination) {
    // Example: origin [55.75, 37.62] is formatted as "55.750000,37.620000" and URL-encoded, the
    // comma becoming %2C. Locale.US keeps a decimal point whatever the device locale.
    return String.format(
            Locale.US,
            "http://maps.googleapis.com/maps/api/directions/json?origin=%s&destination=%s&sensor=false",
            urlEncode(formatLatLng(origin)),
            urlEncode(formatLatLng(destination))
    );
  }

  /**
   * Парсим маршруты на основании ответа Directions API
   */
  private void parseRoutes(JSONObject data) {
    status = JsonPath.getString(data, "status");

    if (!isOk()) {
      errorMessage = JsonPath.getString(data, "error_message");
      return;
    }

    parseBounds(
            JsonPath.resolve(data, "routes/0/bounds").asObject()
    );

    // Only routes/0 is read; any further routes in the response are ignored.
    Iterator legs = JsonPath.resolve(data, "routes/0/legs")
            .asArray().iterator();

    Object leg;
    Iterator steps;
    double distance = 0;
    int duration = 0;
    boolean isFirstStep;

    while (legs.hasNext()) {
      leg = legs.next();

      // достаем дистанцию, км
      distance += JsonPath.resolve(leg, "distance/value")
              .asNumber()
              .intValue() / 1000.0;

      // достаем продолжительность
      duration += JsonPath.resolve(leg, "duration/value")
              .asNumber()
              .intValue();

      // Reset for each leg, so the first step of a leg keeps its first point while later steps
      // lose theirs.
      isFirstStep = true;
      steps = JsonPath.resolve(leg, "steps").asArray().iterator();

      while (steps.hasNext()) {
        Object step = steps.next();

        path.addAll(this.decodePolyline(
                JsonPath.resolve(step, "polyline/points").asString(),
                !isFirstStep
        ));

        isFirstStep = false;
      }
    }

    totalDistance = distance;
    totalDuration = duration;
  }

  private static String formatLatLng(JSONArray coords) {
    // Both elements must be floating-point values for %f; each is rounded to six decimals.
    return String.format(Locale.US, "%.6f,%.6f", coords.get(0), coords.get(1));
  }

  private static String urlEncode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  public DirectionsResponse setOrigin(JSONArray origin) {
    this.origin = origin;

    return this;
  }

  public JSONArray getOrigin() {
    return origin;
  }

  public DirectionsResponse setUrl(String url) {
    this.url = url;

    return this;
  }

  public DirectionsResponse setDestination(JSONArray destination) {
    this.destination = destination;

    return this;
  }

  public JSONArray getDestination() {
    return destination;
  }

  public DirectionsResponse setRawJson(String rawJson) {
    this.rawJson = rawJson;

    return this;
  }

  public boolean isOk() {
    // A case-sensitive match against "OK"; a missing status leaves this false.
    return "OK".equals(status);
  }

  public double getDistance() {
    return totalDistance;
  }

  public LinkedList<GeoPoint> getPath() {
    return path;
  }

  public String getUrl() {
    return url;
  }

  public String getRawJson() {
    return rawJson;
  }

  public String getStatus() {
    return status;
  }
}

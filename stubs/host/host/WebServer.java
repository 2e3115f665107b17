// Stand-in for the dispatcher's web server (ajax on 31184; portal, upload, update on 80).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
public class WebServer {
    /** The app's city center, TariffCalculator.defaultPoint. */
    static final double CLAT = 43.797279, CLNG = 131.951753;
    static final String AJAX = "/TaxiOrderFormWeb2/ajax/";
    static final String APK = "application/vnd.android.package-archive";
    static final Charset UTF8 = StandardCharsets.UTF_8, BYTES = StandardCharsets.ISO_8859_1;

    /**
     * The city's zones. Coordinates are lat,lng offsets from the center ("box": south, west,
     * north, east), made absolute by zoneData(). "id1": the zone grid of type-7 tariffs (city
     * zones named by digits and listed in rate_schedule, "1" holds the center); "id2": the
     * "город" polygon DistanceModifier counts km in. Rubles: costup boarding, costkm per km,
     * costmin minimum (or the out-of-town price). areas/places: AirportStay's airport and district.
     */
    private static final String ZONES = """
        {"id1": [
          {"name": "1", "costup": 60, "box": [-0.012, -0.018, 0.012, 0.018]},
          {"name": "2", "costup": 70, "points": [[0, -0.05], [0.04, -0.05], [0.04, 0.05], [0, 0.05],
            [0, 0.018], [0.012, 0.018], [0.012, -0.018], [0, -0.018]]},
          {"name": "3", "costup": 70, "points": [[0, -0.05], [0, -0.018], [-0.012, -0.018],
            [-0.012, 0.018], [0, 0.018], [0, 0.05], [-0.04, 0.05], [-0.04, -0.05]]},
          {"name": "Кондратеновка", "costup": 100, "costkm": 15, "costmin": 250, "is_suburb": true,
            "settlement": "Кондратеновка", "box": [0.04, -0.05, 0.10, 0.05]},
          {"name": "Аэропорт", "costup": 100, "costkm": 20, "costmin": 400,
            "settlement": "Аэропорт", "box": [-0.04, 0.05, 0.04, 0.16]},
          {"name": "Борт Юг", "costup": 100, "costkm": 20, "settlement": "Юг",
            "outdetour": "Аэропорт:300;Кондратеновка:200", "box": [-0.10, -0.05, -0.04, 0.05]}],
         "id2": [
          {"name": "город", "costup": 60, "costkm": 18, "costmin": 100,
            "box": [-0.04, -0.05, 0.04, 0.05]},
          {"name": "Кондратеновка", "costup": 100, "costkm": 25, "costmin": 250, "is_suburb": true,
            "settlement": "Кондратеновка", "box": [0.04, -0.05, 0.10, 0.05]}],
         "rate_schedule": {"groups": [{"id": 1, "center": true}, {"id": 2, "center": false}],
          "zones": [
           {"id": 1, "name": "1", "group": 1,
            "czones": [{"id": 1, "cost": 100}, {"id": 2, "cost": 130}, {"id": 3, "cost": 130}]},
           {"id": 2, "name": "2", "group": 2,
            "czones": [{"id": 1, "cost": 130}, {"id": 2, "cost": 110}, {"id": 3, "cost": 170}]},
           {"id": 3, "name": "3", "group": 2,
            "czones": [{"id": 1, "cost": 130}, {"id": 2, "cost": 170}, {"id": 3, "cost": 110}]}]},
         "areas": [{"id": 1, "name": "Аэропорт, терминал", "place_id": 1,
            "box": [-0.005, 0.095, 0.005, 0.105]}],
         "places": [{"id": 1, "name": "Центр", "box": [-0.012, -0.018, 0.012, 0.018]}]}
        """;

    private final IntFunction<String> passwordOf;
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService pool;

    public final List<String> termLogs = new CopyOnWriteArrayList<>();
    public final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    public final List<String> putRoutes = new CopyOnWriteArrayList<>();
    public final List<String> news = new CopyOnWriteArrayList<>(List.of(
            "Новая тарифная сетка по зонам 1-3.", "Аэропорт: бесплатное ожидание 15 минут."));
    /** The version that needs no update; the client sends "a" + its versionName. */
    public volatile String currentVersion = "a2.0";

    private record Reply(int code, String type, byte[] body) {
        static Reply text(int code, String type, String s) {
            return new Reply(code, type + "; charset=utf-8", s.getBytes(UTF8));
        }
    }

    public WebServer(IntFunction<String> passwordOf) {
        this.passwordOf = passwordOf;
    }

    public void start(int ajaxPort, int portalPort) throws IOException {
        pool = Executors.newCachedThreadPool();
        bind(ajaxPort, true, ajaxPort == portalPort);
        if (ajaxPort != portalPort) bind(portalPort, false, true);
    }

    private void bind(int port, boolean ajax, boolean portal) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> handle(ex, ajax, portal));
        s.setExecutor(pool);
        s.start();
        servers.add(s);
    }

    public void stop() {
        servers.forEach(s -> s.stop(0));
        servers.clear();
        if (pool != null) pool.shutdownNow();
    }

    private void handle(HttpExchange ex, boolean ajax, boolean portal) {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            boolean gzip = "gzip".equalsIgnoreCase(enc);
            if (gzip) body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            System.out.println("web: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + summary(body, ctype, gzip));
            Reply r;
            try {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                        query(ex.getRequestURI().getRawQuery()), body, ctype, ajax, portal);
            } catch (RuntimeException e) {
                r = Reply.text(500, "text/plain", "ERROR " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (IOException e) {
            System.out.println("web: error " + e);
        }
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] body,
                        String ctype, boolean ajax, boolean portal) throws IOException {
        boolean post = method.equals("POST");
        if (ajax && post && path.startsWith(AJAX)) {
            String text = new String(body, UTF8);
            JSONObject req = JSONValue.parse(text) instanceof JSONObject o ? o : null;
            JSONObject answer = switch (path.substring(AJAX.length())) {
                case "get_zone_polygons3" -> zonePolygons(req);
                case "term_route" -> termRoute(req);
                case "term_put_route" -> store(putRoutes, text, true);
                case "term_log" -> store(termLogs, text,
                        req != null && password(String.valueOf(req.get("callId"))) != null);
                default -> null;
            };
            if (answer != null) return Reply.text(200, "application/json", answer.toJSONString());
        }
        // Android's HttpURLConnection turns UpdateInstaller's GET with doOutput into a POST.
        if (portal && path.equals("/TaxiPDA/Taxi.php")) return update(q);
        if (portal && post && path.equals("/drivers/upload.php")) return upload(q, body, ctype);
        if (!portal || !method.equals("GET")) return Reply.text(404, "text/plain", "not found");
        return switch (path) {
            case "/drivers/", "/drivers/index.php" -> portalPage(q, false);
            case "/drivers/breakingnews.php" -> portalPage(q, true);
            case "/drivers/image.php" -> orderPage(q.get("order"));
            case "/drivers/taxi.apk" -> new Reply(200, APK, apk());
            default -> Reply.text(404, "text/plain", "not found");
        };
    }

    // ---- ajax ----

    private static JSONObject store(List<String> list, String text, boolean known) {
        if (!known) return obj("success", false, "message", "unknown callId");
        list.add(text);
        return obj("success", true);
    }

    /** The password is md5hex("SALT_PLACEHOLDER" + callId + password), as AppConfig.hashConcat. */
    private JSONObject zonePolygons(JSONObject req) {
        String callId = req == null ? null : String.valueOf(req.get("callId"));
        String plain = password(callId);
        if (plain == null || !md5Hex(("SALT_PLACEHOLDER" + callId + plain).getBytes(UTF8))
                .equals(req.get("password"))) {
            return obj("success", false, "message", "Неверный позывной или пароль");
        }
        if (req.get("cityId") == null || req.get("cityId").toString().isEmpty()) {
            return obj("success", false, "message", "Не указан город");
        }
        return obj("success", true, "data", zoneData());
    }

    static JSONObject zoneData() {
        JSONObject z = (JSONObject) JSONValue.parse(ZONES);
        for (String key : List.of("id1", "id2", "areas", "places")) {
            boolean area = !key.startsWith("id");
            for (JSONObject p : (List<JSONObject>) z.get(key)) {
                JSONArray pts = (JSONArray) p.remove("points");
                if (pts == null) {
                    List<Number> b = (List<Number>) p.remove("box");
                    pts = arr(arr(b.get(0), b.get(1)), arr(b.get(2), b.get(1)),
                            arr(b.get(2), b.get(3)), arr(b.get(0), b.get(3)));
                }
                JSONArray abs = new JSONArray();
                // Polygon rings are closed by repeating the first point, as servers often send.
                for (int i = 0; i < pts.size() + (area ? 0 : 1); i++) {
                    List<Number> d = (List<Number>) pts.get(i % pts.size());
                    abs.add(arr(round6(CLAT + d.get(0).doubleValue()),
                            round6(CLNG + d.get(1).doubleValue())));
                }
                p.put(area ? "polygon" : "points", abs);
                if (area) continue;
                for (String k : List.of("costkm", "costmin", "settlement", "outdetour")) {
                    p.putIfAbsent(k, null);
                }
                p.putIfAbsent("is_suburb", false);
            }
        }
        return z;
    }

    private JSONObject termRoute(JSONObject req) {
        double[] src = req == null ? null : latLng(req.get("src"));
        double[] dst = req == null ? null : latLng(req.get("dst"));
        if (src == null || dst == null) return obj("success", false, "message", "no src/dst");
        return obj("data", directions(src, dst));
    }

    /** A Directions API document for a straight path from a to b (road factor 1.3, 30 km/h). */
    static JSONObject directions(double[] a, double[] b) {
        // Unlike the Directions API, which follows the road network, the distance here is the
        // great-circle distance times 1.3, and the time assumes a steady 30 km/h: two points 10 km
        // apart give 13000 metres and 1560 seconds, shown as "13.0 км" and "26 мин".
        double km = haversineKm(a, b) * 1.3;
        long metres = Math.round(km * 1000), secs = Math.round(km / 30 * 3600);
        int n = (int) Math.max(2, Math.min(200, Math.ceil(km / 0.2) + 1));
        List<double[]> path = new ArrayList<>();
        // The route is a straight line of evenly spaced points, about one per 0.2 km with at least
        // 2 and at most 200, instead of road geometry: 13 km gives ceil(65) + 1 = 66 points. The
        // reply has one leg with a single step, whereas the real API splits a route into
        // turn-by-turn steps.
        for (int i = 0; i < n; i++) {
            double t = i / (double) (n - 1);
            path.add(new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])});
        }
        JSONObject line = obj("points", encodePolyline(path));
        JSONObject dist = obj("value", metres, "text", String.format("%.1f км", metres / 1000.0));
        JSONObject dur = obj("value", secs, "text", (secs + 59) / 60 + " мин");
        JSONObject step = obj("distance", dist, "duration", dur, "polyline", line);
        JSONObject leg = obj("distance", dist, "duration", dur, "start_location", loc(a),
                "end_location", loc(b), "steps", arr(step));
        JSONObject bounds = obj(
                "southwest", loc(new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1])}),
                "northeast", loc(new double[] {Math.max(a[0], b[0]), Math.max(a[1], b[1])}));
        return obj("status", "OK",
                "routes", arr(obj("bounds", bounds, "legs", arr(leg), "overview_polyline", line)));
    }

    /** Google's encoded polyline: 1e-5 degree deltas, zig-zag signed, 5-bit chunks + 63. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[] {lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    static double haversineKm(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2)
                * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * Math.asin(Math.sqrt(h)) * 6371;
    }

    // ---- upload, update, portal ----

    /** The app sends the reply body on as the photo's md5 ("@7@<body>@<driver>"). */
    private Reply upload(Map<String, String> q, byte[] body, String ctype) {
        if (password(q.get("callid")) == null) {
            return Reply.text(403, "text/plain", "ERROR unknown callid");
        }
        int b = ctype.indexOf("boundary=");
        String boundary = b < 0 ? null : ctype.substring(b + 9).split(";")[0].replace("\"", "");
        byte[] file = boundary == null ? null : formPart(body, boundary.trim(), "file0");
        if (file == null) return Reply.text(400, "text/plain", "ERROR no file0 part");
        uploads.add(file);
        return Reply.text(200, "text/plain", md5Hex(file));
    }

    /** The bytes of the multipart/form-data part with the given name, or null. */
    static byte[] formPart(byte[] body, String boundary, String name) {
        String s = new String(body, BYTES), delim = "\r\n--" + boundary;
        int pos = s.indexOf(delim.substring(2));
        while (pos >= 0) {
            int head = pos + delim.length(), headEnd = s.indexOf("\r\n\r\n", head);
            int next = s.indexOf(delim, head);
            if (headEnd < 0 || next < headEnd) return null;
            if (s.substring(head, headEnd).contains("name=\"" + name + "\"")) {
                return s.substring(headEnd + 4, next).getBytes(BYTES);
            }
            pos = next + 2;
        }
        return null;
    }

    /** UpdateInstaller shows a body starting with '@' up to a zero byte instead of installing. */
    private Reply update(Map<String, String> q) throws IOException {
        String plain = password(q.get("callid")), msg = null;
        if (plain == null || !plain.equals(q.get("passwd"))) {
            msg = "@Неверный позывной или пароль";
        } else if (currentVersion.equals(q.get("version"))) {
            msg = "@Обновление не требуется";
        }
        if (msg == null) return new Reply(200, APK, apk());
        byte[] t = msg.getBytes(UTF8);
        return new Reply(200, "application/octet-stream", Arrays.copyOf(t, t.length + 1));
    }

    /** A stand-in package: a zip holding only a manifest naming the app and the version. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest xmlns:android=\""
                    + "http://schemas.android.com/apk/res/android\" package=\"ru.elite.client\" "
                    + "android:versionName=\"" + currentVersion.replaceFirst("^a", "") + "\"/>\n")
                    .getBytes(UTF8));
        }
        return bo.toByteArray();
    }

    /** WebBrowserWin sends passwd = (int(password) * 256 - 373) / 2 in int arithmetic. */
    private Reply portalPage(Map<String, String> q, boolean newsOnly) {
        String callId = q.get("callid"), plain = password(callId);
        boolean ok = plain != null && plain.matches("[-+]?\\d{1,9}") && String.valueOf(
                (Integer.parseInt(plain) * 256 - 373) / 2).equals(q.get("passwd"));
        if (!ok) return html(403, "Портал водителей", "<p>Неверный позывной или пароль</p>");
        StringBuilder sb = new StringBuilder("<p>Позывной " + esc(callId) + "</p><ul>");
        news.forEach(s -> sb.append("<li>").append(esc(s)).append("</li>"));
        sb.append("</ul>");
        if (newsOnly) return html(200, "Новости", sb.toString());
        return html(200, "Портал водителей", sb + "<p><a href=\"/drivers/taxi.apk\">"
                + "Скачать приложение (" + esc(currentVersion) + ")</a></p>");
    }

    private Reply orderPage(String order) {
        if (order == null || !order.matches("\\d+")) return html(400, "Заказ", "<p>Нет заказа</p>");
        return html(200, "Заказ №" + order, "<p>Карта заказа №" + order + "</p>");
    }

    private static Reply html(int code, String title, String content) {
        return Reply.text(code, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>"
                + content + "</body></html>");
    }

    // ---- helpers ----

    /** The driver's plain password, or null for an unknown call sign. */
    private String password(String callId) {
        return callId != null && callId.matches("\\d{1,9}")
                ? passwordOf.apply(Integer.parseInt(callId)) : null;
    }

    private static double[] latLng(Object o) {
        if (!(o instanceof JSONArray a) || a.size() < 2) return null;
        if (!(a.get(0) instanceof Number lat) || !(a.get(1) instanceof Number lng)) return null;
        return new double[] {lat.doubleValue(), lng.doubleValue()};
    }

    private static JSONObject loc(double[] p) {
        return obj("lat", round6(p[0]), "lng", round6(p[1]));
    }

    private static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    private static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        a.addAll(Arrays.asList(items));
        return a;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) q.put(URLDecoder.decode(p.substring(0, e), UTF8),
                    URLDecoder.decode(p.substring(e + 1), UTF8));
        }
        return q;
    }

    static String md5Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String summary(byte[] body, String ctype, boolean gzip) {
        if (body.length == 0) return "-";
        if (!ctype.startsWith("application/json") && !ctype.startsWith("text/")) {
            return "[" + body.length + " bytes " + ctype.replaceFirst(";.*", "") + "]";
        }
        String s = new String(body, UTF8).replaceAll("\\s+", " ");
        return (gzip ? "(gzip) " : "") + (s.length() > 120 ? s.substring(0, 120) + "…" : s);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

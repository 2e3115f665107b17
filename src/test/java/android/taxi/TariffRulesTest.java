package android.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.taxi.activities.TaxometrWin;
import android.taxi.data.Order;
import android.taxi.data.RouteCalculator;
import android.taxi.data.RouteSegment;
import android.taxi.data.ScoreEntry;
import android.taxi.data.ScoreTable;
import android.taxi.data.TariffCalculator;
import android.taxi.data.TimeOfDay;
import android.taxi.events.order.OrderInfoPacket;
import android.taxi.events.order.Packet;
import android.taxi.events.order.RecordListPacket;
import android.taxi.meter.Taxometer;
import android.taxi.services.MainService;
import android.taxi.util.PolygonLocator;

import app.directions.GeoPoint;
import app.directions.GpsFix;
import app.directions.TieredFare;
import app.json.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Fare rules of the meter types on the paused clock: a fix a second, 0.0001° of latitude apart. */
@RunWith(RobolectricTestRunner.class)
public class TariffRulesTest {
    private static final double LAT = 43.7973, LON = 131.9518;
    /** Km a step: 6371 km × 0.0001° in radians. */
    private static final double D = 6371 * Math.toRadians(0.0001);
    private static final String FIXED = "{\"a\":1,\"amount\":120}";

    private final ExecutorService serial = Executors.newSingleThreadExecutor();
    private final TieredFare tiers = AppConfig.taxometerConfig;
    private final short gpsState = android.taxi.util.Utils.gpsState;
    private Taxometer meter;

    @Before
    public void setUp() throws Exception {
        // A serial executor, not the started MainService that dials the dispatch server.
        MainService service = new MainService();
        field(MainService.class, "executor").set(service, serial);
        field(MainService.class, "instance").set(null, service);
        AppConfig.initPreferences(RuntimeEnvironment.getApplication());
        defaults();
        RouteSegment.dayStart = new TimeOfDay(7, 0); // DAYSTARTTIME 07:00
        RouteSegment.dayEnd = new TimeOfDay(22, 0); // NIGHTSTARTTIME 22:00
    }

    @After
    public void tearDown() throws Exception {
        if (meter != null) meter.state = Taxometer.State.STOP; // not stop(): it posts the trip log
        if (OrderManager.hasOrder()) OrderManager.reset(true);
        serial.shutdownNow();
        field(MainService.class, "instance").set(null, null);
        defaults();
        AppConfig.taxometerConfig = tiers;
        android.taxi.util.Utils.gpsState = gpsState;
    }

    /** Options as before any options packet: statics outlive a test. */
    private static void defaults() {
        AppConfig.minimalCost = 0;
        AppConfig.taxRound = 5;
        AppConfig.freeStayTime = 60;
        AppConfig.staySpeed1 = 5;
        AppConfig.speedThreshold = 7;
        AppConfig.macScheduleOn = false;
        AppConfig.zones = null;
        AppConfig.lazyZones = android.taxi.util.SyncHolder.of(AppConfig::getZones);
        AppConfig.debugEnabled = false;
        AppConfig.timeZone = null;
        RouteSegment.dayStart = RouteSegment.dayEnd = RouteCalculator.dayStart = RouteCalculator.dayEnd = null;
        TaxiAppController.serverTimeBase = 0;
        TaxiAppController.validCoord = TaxiAppController.gpsCoord = null;
    }

    /** Type 0, dayNight 1: boarding plus km rate × km; after NIGHTSTARTTIME start2, km2, stay2. */
    @Test
    public void cityTariffDayAndNight() {
        RouteSegment t = tariff(0);
        t.dayNight = 1;
        t.start2 = 6000;
        t.km2 = 3000;
        t.stay2 = 72000;
        start(t);
        drive(1, 20);
        assertEquals(40 + 20 * 20 * D, total(), 1e-6);
        AppConfig.timeZone = "UTC";
        TaxiAppController.serverTimeBase = 1704929400000L; // 2024-01-10 23:30 UTC
        TaxiAppController.elapsedTimeBase = SystemClock.elapsedRealtime();
        start(t);
        drive(1, 20);
        assertEquals(60 + 30 * 20 * D, total(), 1e-6);
        assertEquals(72000 / 3600.0, meter.tariff.getCostPerSecond(), 1e-9);
        // DAYSTARTTIME = NIGHTSTARTTIME = 22:00: day is that one minute, 23:30 is night.
        RouteSegment.dayStart = RouteSegment.dayEnd = RouteCalculator.dayStart = RouteCalculator.dayEnd = new TimeOfDay(22, 0);
        start(t);
        drive(1, 20);
        assertEquals(60 + 30 * 20 * D, total(), 1e-6);
    }

    /** Type 1: boarding covers the first hour, km or not; each started 10 min after it costs 10 min of stay. */
    @Test
    public void cityStayTariff() {
        start(tariff(1));
        drive(1, 20);
        assertEquals(20 * D, meter.pathLength, 1e-9);
        assertEquals(40, total(), 1e-9);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4200 - 21));
        stand(20, 1); // 4201 s: 601 s past the hour, two steps of 60 р.
        assertEquals(40 + 2 * 60, total(), 1e-9);
    }

    /** Type 2: km rate while moving; standing counted a second a fix, free for 30 min. */
    @Test
    public void longStayTariff() {
        start(tariff(2));
        drive(1, 20);
        assertEquals(1, meter.stayTime, 0);
        for (int v = 32; v > 0; v -= 8) at(20, v);
        stand(20, 120);
        assertEquals(121, meter.stayTime, 0);
        assertEquals(40 + 20 * 20 * D, total(), 1e-6);
    }

    /** Default type (3), fixed-price order: the price plus the stay charge, no km. */
    @Test
    public void plainTariffFixedPriceKeepsWaiting() {
        order("Ленина 1", FIXED);
        start(tariff(3));
        stand(0, 69);
        drive(1, 20);
        assertEquals(70, meter.stayTime, 0);
        assertEquals(120 + 70 * 0.1, total(), 1e-9);
    }

    /** Type 7 without zones falls back to a ResetModifier calculator: nothing billed. */
    @Test
    public void zoneRouteTariffWithoutZones() {
        start(tariff(7));
        drive(1, 20);
        assertEquals(0, total(), 0);
    }

    /** Type 8 in zone "город": boarding its costup, km rate the TAXOMETERCONFIG band reached. */
    @Test
    public void cityZoneTieredTariff() {
        AppConfig.zones = JsonPath.parseObject("{\"id5\":[{\"name\":\"город\",\"costup\":50,\"costkm\":30,"
                + "\"points\":[[43,131],[44,131],[44,132],[43,132]]}]}");
        AppConfig.taxometerConfig = new TieredFare("0.1:20,1:63");
        RouteSegment t = tariff(8);
        t.params = "{\"polyGroupId\":5}";
        start(t);
        drive(1, 20);
        // Steps 1-9 start below 0.1 km (9 D = 0.10007): 20 р./km; steps 10-20: 63.
        assertEquals(50 + (9 * 20 + 11 * 63) * D, total(), 1e-6);
    }

    /** Type 9: the prices after "|" in the pickup address, summed; km and stay free. */
    @Test
    public void airportTariff() {
        order("Кневичи|700 + 150", null);
        start(tariff(9));
        drive(1, 20);
        assertEquals(850, total(), 1e-9);
        OrderManager.reset(true);
        order("Кневичи|", null); // no prices: no boarding fee
        start(tariff(9));
        drive(1, 20);
        assertEquals(0, total(), 0);
    }

    /** Type 9 with the debug rates: leaving the airport area into no area bills nothing until an end area is reached. */
    @Test
    public void airportLeavesPickupArea() {
        AppConfig.debugEnabled = true;
        AppConfig.zones = JsonPath.parseObject("{\"areas\":[{\"id\":1,\"name\":\"Аэропорт\",\"place_id\":1,"
                + "\"polygon\":[[43.79725,131.95],[43.79745,131.95],[43.79745,131.96],[43.79725,131.96]]}],\"places\":[]}");
        start(tariff(9)); // p0 in the area, p1 in it, p2 on out
        drive(1, 20);
        assertEquals(0, total(), 0);
    }

    /** At or below STAYSPEED2 a fix stands: per hour once past the free 60 s, then from the stop's start. */
    @Test
    public void waitingAndMoving() {
        start(tariff(0));
        stand(0, 69); // 70 s: the 61st bills all 61 s
        at(1, 6); // crawl: distance kept, time billed
        at(2, 4); // creep: distance dropped
        drive(3, 12);
        at(12, 20); // slowing down
        stand(12, 30); // 133 m from the first stop: a new free minute
        assertEquals(72, meter.stayTime, 0);
        assertEquals(11 * D, meter.pathLength, 1e-9);
        assertEquals(40 + 72 * 0.1 + 20 * 10 * D, total(), 1e-6);
    }

    /** MINIMALCOST holds until the meter passes it; the sent amount is rounded to the nearest TAXROUND. */
    @Test
    public void minimumCostAndRounding() throws Exception {
        AppConfig.minimalCost = 150;
        AppConfig.taxRound = 10;
        RouteSegment t = tariff(0);
        t.km = 100000;
        start(t);
        drive(1, 5); // 40 + 1000 × 5 D = 95.60
        assertEquals(150, total(), 1e-9);
        assertEquals(150, shown());
        drive(6, 20);
        assertEquals(40 + 1000 * 20 * D, total(), 1e-6); // 262.39
        assertEquals(260, shown());
    }

    /** Type 0 on a fixed-price order: 120 р., though 70 s of waiting alone come to 140 р. */
    @Test
    public void fixedPriceOrder() throws Exception {
        order("Ленина 1", FIXED);
        RouteSegment t = tariff(0);
        t.stay = 720000;
        start(t);
        stand(0, 69);
        drive(1, 20);
        assertEquals(140, meter.getStayCharge(), 1e-9);
        assertEquals(120, total(), 1e-9);
        assertEquals(120, shown());
    }

    /** A fix with accuracy 45, a jump over 0.056 km/s and the jump back add nothing. */
    @Test
    public void invalidFixesAreNotBilled() {
        start(tariff(0));
        drive(1, 4);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        meter.addPosition(fix(LAT + 0.0055, 40, 45)); // the GPS path drops it
        drive(6, 10); // p4 to p6 in 2 s is billed
        at(31, 40);
        drive(12, 20);
        assertEquals(18 * D, meter.pathLength, 1e-9);
        assertEquals(40 + 20 * 18 * D, total(), 1e-6);
    }

    /** Label "(0.5/10)", MACSCHEDULE mul 3 add 1: boarding (40 × 0.5 + 10) × 3 + 1, km 20 × 0.5 × 3. */
    @Test
    public void labelDiscountAndSchedule() {
        AppConfig.macScheduleOn = true;
        AppConfig.macSchedule = JsonPath.parseArray("[{\"sched\":[\"hour=0-23\"],\"mul\":3,\"add\":1}]");
        RouteSegment t = tariff(0);
        t.label = "Эконом (0.5/10)";
        start(t);
        drive(1, 20);
        assertEquals(91 + 30 * 20 * D, total(), 1e-6);
    }

    /** A trip ended while running keeps its last segment's time. */
    @Test
    public void stopWhileRunningKeepsTime() {
        start(tariff(3));
        stand(0, 29);
        assertEquals(30, meter.getTotalSeconds());
        meter.stop();
        assertEquals(30, meter.getTotalSeconds());
    }

    /** Tariffs stored and read back as the tariff packet (type 36) keep their labels and params. */
    @Test
    public void storedTariffsKeepLabels() throws Exception {
        RouteSegment zoned = tariff(7);
        zoned.params = "{\"polyGroupId\":1}";
        RecordListPacket packet = new RecordListPacket();
        field(RecordListPacket.class, "records").set(packet, new RouteSegment[] {tariff(0), zoned});
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            packet.write(new DataOutputStream(bytes));
            packet = (RecordListPacket) Packet.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        }
        assertEquals("Тариф", packet.getRecords()[0].getDisplayLabel());
        assertEquals("{}", packet.getRecords()[0].params);
        assertEquals("Тариф", packet.getRecords()[1].label);
        assertEquals("{\"polyGroupId\":1}", packet.getRecords()[1].params);
    }

    /** Answer scores as the order screen asks them: six default entries keep the first five. */
    @Test
    public void sixScoreEntries() {
        ScoreEntry[] entries = new ScoreEntry[6];
        for (int i = 0; i < 6; i++) {
            entries[i] = new ScoreEntry();
            entries[i].score = (byte) (i + 1);
        }
        ScoreTable.setEntries(entries);
        ScoreTable.setGroup("");
        byte[] scores = new byte[5];
        for (int i = 0; i < 5; i++) scores[i] = ScoreTable.getScore(i);
        ScoreTable.setEntries(null);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, scores);
    }

    /** Type 7 back routes: city, out, city halves the dearer leg; out of a settlement, city, then no zone passes unhalved. */
    @Test
    public void zoneRouteBackRoutes() throws Exception {
        AppConfig.zones = JsonPath.parseObject("{\"rate_schedule\":{\"zones\":[]},\"id1\":["
                + "{\"name\":\"1\",\"points\":[[43.7,131.9],[43.9,131.9],[43.9,132],[43.7,132]]},{\"name\":\"Аэропорт\","
                + "\"settlement\":\"Аэропорт\",\"points\":[[43.9,131.9],[44,131.9],[44,132],[43.9,132]]}]}");
        RouteSegment t = tariff(7);
        t.params = "{\"polyGroupId\":1}";
        TariffCalculator calc = Taxometer.createFor(t).tariff.findModifier(TariffCalculator.class);
        Method backRoutes = TariffCalculator.class.getDeclaredMethod("addBackRoutes", LinkedList.class);
        backRoutes.setAccessible(true);
        Object there = leg(calc, 43.8, 43.95, 300), back = leg(calc, 43.95, 43.8, 200);
        backRoutes.invoke(calc, new LinkedList<>(List.of(there, back)));
        assertEquals(150, field(there.getClass(), "cost").getDouble(there), 0);
        assertEquals(200, field(back.getClass(), "cost").getDouble(back), 0);
        Object in = leg(calc, 43.95, 43.8, 100), on = leg(calc, 43.8, 44.5, 100); // 44.5: in no zone
        backRoutes.invoke(calc, new LinkedList<>(List.of(in, on)));
        assertEquals(100, field(on.getClass(), "cost").getDouble(on), 0);
    }

    /** Boarding 40 р., 20 р./km, 360 р./h (in kopecks). */
    private static RouteSegment tariff(int type) {
        RouteSegment t = new RouteSegment();
        t.label = "Тариф";
        t.type = (short) type;
        t.start = 4000;
        t.km = 2000;
        t.stay = 36000;
        return t;
    }

    private static void order(String from, String extra) {
        OrderInfoPacket p = new OrderInfoPacket();
        p.order = new Order();
        p.order.priority = 77;
        p.order.fromAddress = from;
        p.order.extra = extra;
        p.address = "";
        OrderManager.acceptOrder(p, true);
    }

    /** As TaxometrWin.startTrip, GPS at p0: meter, reset with its seed, 1 s standing. */
    private void start(RouteSegment t) {
        TaxiAppController.updateGpsCoord(fix(LAT, 0, 5));
        meter = Taxometer.createFor(t);
        meter.reset();
        CompletableFuture.runAsync(() -> { }, serial).join();
        at(0, 0);
    }

    private double total() {
        return meter.getTotalCost();
    }

    private static GpsFix fix(double lat, float kmh, float accuracy) {
        return new GpsFix(0, LON, lat, kmh, 0, accuracy);
    }

    /** A second on, GPS reports p_i = LAT + 0.0001 i; TaxometerService feeds the valid fix. */
    private void at(int i, float kmh) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        TaxiAppController.updateGpsCoord(fix(LAT + 0.0001 * i, kmh, 5));
        meter.addPosition(TaxiAppController.getValidCoord());
    }

    private void drive(int from, int to) {
        for (int i = from; i <= to; i++) at(i, Math.min(8 * i, 40));
    }

    private void stand(int i, int seconds) {
        for (int s = 0; s < seconds; s++) at(i, 0);
    }

    /** TaxometrWin.roundedCost: the amount shown and sent in TripEndPacket. */
    private int shown() throws Exception {
        field(TaxometrWin.class, "session").set(null, meter);
        Method rounded = TaxometrWin.class.getDeclaredMethod("roundedCost");
        rounded.setAccessible(true);
        return (int) rounded.invoke(new TaxometrWin());
    }

    /** A CostSegment "out" of TariffCalculator between RoutePoints at two latitudes, zoned as calcRoute zones them. */
    private static Object leg(TariffCalculator calc, double from, double to, double cost) throws Exception {
        Class<?> pointType = Class.forName(TariffCalculator.class.getName() + "$RoutePoint");
        Constructor<?> point = pointType.getDeclaredConstructor(TariffCalculator.class, GeoPoint.class);
        Constructor<?> segment = Class.forName(TariffCalculator.class.getName() + "$CostSegment")
                .getDeclaredConstructor(TariffCalculator.class, int.class, pointType, pointType, double.class, String.class);
        point.setAccessible(true);
        segment.setAccessible(true);
        PolygonLocator zones = (PolygonLocator) field(TariffCalculator.class, "zoneResolver").get(calc);
        Object[] ends = {point.newInstance(calc, new GeoPoint(from, LON)), point.newInstance(calc, new GeoPoint(to, LON))};
        for (Object end : ends) field(end.getClass(), "zone").set(end, zones.find((GeoPoint) end));
        return segment.newInstance(calc, 0, ends[0], ends[1], cost, "out");
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

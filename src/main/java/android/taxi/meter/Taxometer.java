/*
 * createFor picks a modifier chain for a RouteCalculator by tariff type, wraps it in a new shared
 * meter and returns it. reset starts a ride and later seeds moneyCents from the calculator's start
 * cost. Each fix passed to addPosition goes through handleLocation to processMovement. That step
 * charges either distance through addDistance or stay time through addStayCharge, and writeRecord
 * logs a JSON line for the fix. pause, resume and stop manage the time segments, and stop closes
 * the log and sends its lines on.
 */
package android.taxi.meter;

import android.os.Environment;
import android.os.SystemClock;
import android.taxi.AppConfig;
import android.taxi.OrderManager;
import android.taxi.activities.TaxometrWin;
import android.taxi.data.ArrivalModifier;
import android.taxi.data.CopyTotalModifier;
import android.taxi.data.DiscountElement;
import android.taxi.data.DistanceModifier;
import android.taxi.data.FixedPriceModifier;
import android.taxi.data.MaxTotalModifier;
import android.taxi.data.MinimumFareModifier;
import android.taxi.data.ResetModifier;
import android.taxi.data.RouteCalculator;
import android.taxi.data.RouteSegment;
import android.taxi.data.SafeRunnable;
import android.taxi.data.ScheduleElement;
import android.taxi.data.TariffCalculator;
import android.taxi.data.TermLogTask;
import android.taxi.meter.stay.AirportStay;
import android.taxi.meter.stay.CityStay;
import android.taxi.meter.stay.LongStay;
import android.taxi.net.ConnectionManager;
import android.taxi.services.MainService;
import android.taxi.util.PolygonList;
import android.taxi.util.Utils;
import android.util.Log;

import app.directions.GpsFix;
import app.directions.ParamMap;
import app.json.JsonPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Fare meter kept as a shared instance that createFor replaces for each tariff. Money accumulates
 * in cents from distance and stay charges; fixes arrive through addPosition.
 */
public class Taxometer {

    /**
     * Turns degree coordinates into radians for the trigonometry in distanceKm.
     */
    private static final double D2R = 0.017453292519943295;

    /**
     * The default instance has no tariff until createFor runs; getWaypointCount, getCostSummary and
     * getElapsedSeconds return defaults when tariff is null.
     */
    private static Taxometer instance = new Taxometer();

    public RouteCalculator tariff;
    /**
     * Seconds of charged waiting, grown from the millisecond values returned by the wait timer.
     */
    public double stayTime;
    /**
     * Kilometres after scaling by AppConfig.speedRatio, including distance covered while standing.
     */
    public double pathLength;
    public String[] labels = {"все ок", "едем", "стоим", "пауза"};
    public volatile State state = State.STOP;
    /**
     * When true, processMovement trusts the reported speed and never takes the slow-stay branch;
     * handleLocation clears it after the next valid fix.
     */
    public boolean waiting = false;
    public GpsFix lastLocation;
    public long extraTime;
    public double extraDistance;
    public double lastSpeed = 0;

    protected double moneyCents;
    protected long startTime;
    protected long segmentStart; // millis when next ride/stay segment started
    protected long lastMoveTime; // the last time (SystemClock.elapsedRealtime) when a valid position was received
    protected long lastStopTime;
    /**
     * Whole seconds of finished segments; getTotalSeconds adds the running segment to it.
     */
    protected long pauseSeconds;
    private boolean logEnabled = false;
    private FileWriter logWriter = null;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * The default timer gets freeStayTime in milliseconds and a 0.08 km deviation; createFor may
     * replace it with a StayTimer.
     */
    private WaitTimer waitTimer = new ThresholdWaitTimer(AppConfig.freeStayTime * 1000, 0.08);

    /**
     * Guarded by locking stateMap itself in setState and getState.
     */
    private ParamMap<String> stateMap = ParamMap.of("val", null);

    private volatile boolean enabled = true;

    /**
     * When set, getTotalCost ignores metered cents and uses only the calculator's total.
     */
    private volatile boolean preferServerCost = false;

    private volatile MinimumFareModifier roundingElement = null;

    /**
     * Used only for the initial shared instance, which has a null tariff.
     */
    private Taxometer() {

    }

    /**
     * Links the calculator back to this meter through setOwner.
     */
    protected Taxometer(RouteCalculator tariff) {
        this.tariff = tariff;
        tariff.setOwner(this);
    }

    /**
     * Great-circle distance by the haversine formula on a sphere of radius 6371 km.
     */
    public static double distanceKm(GpsFix p1, GpsFix p2) {
        double r = 6371.0;
        double x1 = p1.lat * D2R;
        double y1 = p1.lon * D2R;
        double x2 = p2.lat * D2R;
        double y2 = p2.lon * D2R;
        double dl = x1 - x2;
        double dp = y1 - y2;

        double a = Math.pow(Math.sin(dl / 2), 2) + Math.cos(x1) * Math.cos(x2) * Math.pow(Math.sin(dp / 2), 2);
        return 2 * Math.asin(Math.sqrt(a)) * r;
    }

    public static synchronized Taxometer getInstance() {
        return instance;
    }

    /**
     * Waypoints are always hidden first and shown again only when type 7 is set up fully. Types 1,
     * 2 and 9 return stay subclasses; 0 and 8 enable file logging; every other type gets the
     * default chain.
     */
    public static synchronized Taxometer createFor(RouteSegment tariff) {
        TaxometrWin.setWaypointsVisible(false);
        // polyGroupId may be null when params lacks it; it is passed to the zone modifiers
        // unchanged.
        JSONObject metadata = JsonPath.parseObject(tariff.params);
        Integer polyGroupId = JsonPath.getInteger(metadata, "polyGroupId");

        switch (tariff.type) {
            case 0: {
                RouteCalculator routeCalculator = new RouteCalculator(tariff)
                        .addModifiers(
                                new ArrivalModifier(polyGroupId),
                                new DiscountElement(),
                                new MinimumFareModifier(AppConfig.minimalCost)
                        );
                // The schedule modifier joins types 0 and 8 only when macScheduleOn is set, after
                // the others and before the fixed price.
                if (AppConfig.macScheduleOn)
                    routeCalculator.addModifiers(new ScheduleElement(AppConfig.macSchedule));
                routeCalculator.addModifiers(new FixedPriceModifier(OrderManager.getOrderExtra(), false));

                instance = new Taxometer(routeCalculator).withLog(true);
                break;
            }

            case 1:
                instance = new CityStay(new RouteCalculator(tariff));
                break;

            case 2:
                instance = new LongStay(new RouteCalculator(tariff));
                break;

            case 7: {
                try {
                    JSONObject zones = AppConfig.getZones();
                    JSONArray polygonsArr = JsonPath.getArray(zones, "id" + polyGroupId);
                    // A missing polygon group or rate schedule throws here, so control goes to the
                    // fallback below.
                    if (polygonsArr == null) throw new NullPointerException("polygons is null");
                    PolygonList polygons = new PolygonList();
                    polygons.load(polygonsArr);

                    JSONObject mainRateSchedule = JsonPath.getObject(zones, "rate_schedule");
                    if (mainRateSchedule == null)
                        throw new NullPointerException("rateSchedule is null");

                    RouteCalculator routeCalculator = new RouteCalculator(tariff)
                            .addModifiers(
                                    new TariffCalculator(polygons, mainRateSchedule),
                                    new MinimumFareModifier(AppConfig.minimalCost),
                                    new DiscountElement(),
                                    new CopyTotalModifier()
                            );
                    routeCalculator.addModifiers(new FixedPriceModifier(OrderManager.getOrderExtra(), true));

                    instance = new Taxometer(routeCalculator);

                    instance.setWaitTimer(new StayTimer(AppConfig.freeStayTime * 1000,
                            AppConfig.freeStayTimeTrafJam * 1000,
                            0.25,
                            AppConfig.trafficJamsCoef));

                    instance.withLog(true);

                    TaxometrWin.setWaypointsVisible(true);
                } catch (Exception e) {
                    Log.e(Taxometer.class.getSimpleName(), "init TOTariff error:", e);
                    ConnectionManager.reportExceptionWithMessage(e, "init TOTariff error:\n");

                    // On any setup failure, the meter runs with only a ResetModifier, with no
                    // StayTimer and no logging.
                    instance = new Taxometer(new RouteCalculator(tariff).addModifiers(new ResetModifier()));
                }
                break;
            }

            case 8: {
                RouteCalculator routeCalculator = new RouteCalculator(tariff)
                        .addModifiers(
                                new ArrivalModifier(polyGroupId),
                                new DistanceModifier(polyGroupId),
                                new MinimumFareModifier(AppConfig.minimalCost),
                                new DiscountElement(),
                                new MaxTotalModifier()
                        );
                if (AppConfig.macScheduleOn)
                    routeCalculator.addModifiers(new ScheduleElement(AppConfig.macSchedule));
                routeCalculator.addModifiers(new FixedPriceModifier(OrderManager.getOrderExtra(), true));

                instance = new Taxometer(routeCalculator).withLog(true);
                break;
            }

            case 9: {
                RouteCalculator routeCalculator = new RouteCalculator(tariff)
                        .addModifiers(new DiscountElement());
                instance = new AirportStay(routeCalculator);
                break;
            }

            default: {
                RouteCalculator routeCalculator = new RouteCalculator(tariff)
                        .addModifiers(
                                new ArrivalModifier(polyGroupId),
                                new MinimumFareModifier(AppConfig.minimalCost),
                                new DiscountElement()
                        );
                routeCalculator.addModifiers(new FixedPriceModifier(OrderManager.getOrderExtra(), true));
                instance = new Taxometer(routeCalculator);
                break;
            }
        }

        return instance;
    }

    private void addDistance(double distanceKm, GpsFix loc, JSONObject state) {
        // Recompute first so getKmCost reflects the current state. Distance is scaled by
        // speedRatio before charging, totals and accumulation; markMoved resets the wait timer's
        // baseline.
        tariff.recompute(state);
        distanceKm *= AppConfig.speedRatio;
        waitTimer.markMoved(distanceKm);
        moneyCents += tariff.getKmCost() * distanceKm;
        pathLength += distanceKm;
        tariff.accumulate(distanceKm);
    }

    /**
     * The "state" string records the path taken, one letter per branch, for the log record. If
     * more than timeLimit seconds passed since the last valid fix, and the wait is not flagged
     * with a valid fix, only stay time is charged. Otherwise an invalid fix is dropped, and a
     * valid one is checked for plausibility before charging either stay or distance.
     */
    private void processMovement(GpsFix loc, JSONObject state) {
        state.put("state", "a");
        boolean locValid = isValidLocation(loc);
        double deltaTime = (SystemClock.elapsedRealtime() - lastMoveTime) / 1000.;
        boolean isWaiting = waiting && locValid;
        if ((deltaTime > AppConfig.timeLimit) && !isWaiting) {
            state.put("state", state.get("state") + "b");
            addStayCharge(lastStopTime, 0, loc, state);
        } else {
            if (!locValid) {
                return;
            }
            state.put("state", state.get("state") + "c");
            this.state = State.EDEM;
            // The first valid fix after reset or resume becomes its own anchor, so it adds zero
            // distance.
            if (lastLocation == null) {
                lastLocation = loc;
                lastSpeed = loc.speed;
            }
            double deltaDistance = distanceKm(lastLocation, loc);
            double speed;
            // With a gap over 3.1 s, speed is derived instead: 0.5 km over 60 s gives 30 km/h.
            if (deltaTime <= 3.1 || waiting) {
                state.put("state", state.get("state") + "d");
                speed = loc.speed;
            } else {
                state.put("state", state.get("state") + "e");
                speed = deltaDistance / deltaTime * 60 * 60;
            }

            // The change in speed, converted from km/h to m/s and divided by the gap, must be at
            // most 10 m/s²: going from 40 to 76 km/h in 1 s gives 36 / 3.6 / 1 = 10, which is
            // accepted. A fix is also dropped when the step is longer than deltaTime × speedCoef.
            boolean allowable = Math.abs(speed - lastSpeed) / 3.6 / deltaTime <= 10;
            if (!allowable || deltaDistance > deltaTime * AppConfig.speedCoef) {
                return;
            }
            state.put("state", state.get("state") + "f");

            // At or below speedThreshold the fix counts as standing; at or below staySpeed1 its
            // distance is also set to zero before the stay charge.
            boolean tooSlow = speed <= AppConfig.speedThreshold;
            if (!waiting && tooSlow) {
                state.put("state", state.get("state") + "g");
                if (speed <= AppConfig.staySpeed1)
                    deltaDistance = 0;
                addStayCharge(lastStopTime, deltaDistance, loc, state);
            } else {
                state.put("state", state.get("state") + "h");
                addDistance(deltaDistance, loc, state);
            }

            // Updated only for accepted fixes, so rejected jumps do not move the acceleration
            // baseline.
            lastSpeed = speed;
            state.putAll(Utils.jsonObject("speed", (float) speed, "length", (float) deltaDistance, "wc", getWaypointCount()));
        }
    }

    /**
     * Zero latitude, zero longitude and zero accuracy are invalid, and so are the poles and ±180.
     * Accuracy is compared with AppConfig.maxAccuracy.
     */
    public static boolean isValidLocation(GpsFix loc) {
        return loc != null && loc.lat != 0 && loc.lon != 0 && loc.accuracy < AppConfig.maxAccuracy && loc.accuracy != 0 &&
                loc.lat > -90 && loc.lat < 90 && loc.lon > -180 && loc.lon < 180;
    }

    /**
     * Default keys are written first, and the state map from processMovement overrides them, so
     * "state", "speed", "length" and "wc" take the values from this fix. Money is logged as cents
     * divided by 100.
     */
    private void writeRecord(GpsFix loc, JSONObject state) {
        Float lat = null, lon = null, accuracy = null, speed = null;
        if (loc != null) {
            lat = (float) loc.lat;
            lon = (float) loc.lon;
            accuracy = loc.accuracy;
            speed = loc.speed;
        }

        JSONObject log = Utils.jsonObject("money", (float) moneyCents / 100f, "pathLength", (float) pathLength, "stay", stayTime,
                "lat", lat, "lon", lon, "accuracy", accuracy, "speed", speed, "length",
                null, "time", timeFormat.format(new Date()), "zone", "", "zones", 9999,
                "wc", getWaypointCount(), "state", "");
        log.putAll(state);
        log(log);
        Log.i(Taxometer.class.getSimpleName(), log.toJSONString());
    }

    /**
     * processMovement runs before lastMoveTime and lastLocation change, so it measures the gap and
     * distance from the previous valid fix. While paused, only the log record is written.
     */
    private void handleLocation(GpsFix loc) {
        JSONObject state = new JSONObject();
        if (this.state != State.PAUSE) {
            processMovement(loc, state);
            if (isValidLocation(loc)) {
                lastMoveTime = SystemClock.elapsedRealtime();
                lastLocation = loc;
                if (waiting)
                    waiting = false;
            }
        }
        writeRecord(loc, state);
    }

    /**
     * The arrival counter minus one, never below 0; 0 also when the chain has no ArrivalModifier.
     */
    private int getZoneIndex() {
        ArrivalModifier m = tariff.findModifier(ArrivalModifier.class);
        if (m == null)
            return 0;
        return Math.max(m.getCounter() - 1, 0);
    }

    /**
     * FileWriter without append starts the file anew at each reset; if opening fails, logWriter
     * stays null and log() writes nothing.
     */
    private void openLog() {
        if (!logEnabled) return;
        try {
            logWriter = new FileWriter(Environment.getExternalStorageDirectory().getPath() + File.separator + "taxometer.log");
        } catch (Exception ignored) {

        }
    }

    /**
     * After closing, a low-priority thread waits 10 s, then reads the log back line by line. It
     * skips blank lines and lines that do not parse as JSON, and hands the array to TermLogTask.
     * Any exception here, including a writer that never opened, is ignored.
     */
    private void closeLog() {
        if (!logEnabled) return;
        try {
            logWriter.flush();
            logWriter.close();

            Thread thread = new Thread(new SafeRunnable() {
                @Override
                public void execute() throws IOException, InterruptedException {
                    TimeUnit.SECONDS.sleep(10);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(Environment.getExternalStorageDirectory().getPath() + File.separator + "taxometer.log"), "UTF-8"));
                    JSONArray arr = new JSONArray();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.equals("")) continue;
                        JSONObject packet = (JSONObject) JSONValue.parse(line);
                        if (packet == null) continue;
                        arr.add(packet);
                    }
                    reader.close();

                    new TermLogTask(arr, 1).start();
                }
            });
            thread.setName("tax_log_thread");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } catch (Exception ignored) {

        }
    }

    /**
     * Takes currency units and stores cents: 12.5 becomes 1250.
     */
    public void setMoney(double cost) {
        moneyCents = 100 * cost;
    }

    public void setPauseSeconds(long seconds) {
        pauseSeconds = seconds;
    }

    protected void addStayCharge(long startTime, double distanceKm, GpsFix loc, JSONObject state) {
        tariff.recompute(state);
        this.state = State.STOIM;
        // Distance is charged only while the timer reports waiting. computeWait returns
        // milliseconds, e.g. 90000 ms adds 90 s to stayTime, and getCostPerSecond() is multiplied by those
        // seconds.
        double deltaDistance = distanceKm * AppConfig.speedRatio;
        long seconds = waitTimer.computeWait(loc);
        if (waitTimer.isWaiting()) {
            moneyCents += tariff.getKmCost() * deltaDistance;
        }
        //дообсчёт ожидания
        stayTime += seconds / 1000.;
        moneyCents += tariff.getCostPerSecond() * (seconds / 1000.);
        // Distance is added to pathLength and the calculator even when it was not charged above.
        pathLength += deltaDistance;
        tariff.accumulate(deltaDistance);
    }

    public void setWaitTimer(WaitTimer timer) {
        waitTimer = timer;
    }

    /**
     * Writes one line per message and ignores write errors; nothing is flushed until closeLog.
     */
    public void log(Object msg) {
        if (!logEnabled)
            return;
        if (logWriter == null)
            return;
        String message = msg == null ? "null" : msg.toString();
        try {
            logWriter.write(message);
            logWriter.write("\n");
        } catch (Exception ignored) {

        }
    }

    public void setState(String value) {
        synchronized (stateMap) {
            stateMap.put("val", value);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * With a TariffCalculator, the count is its points minus one, never below 0, so 3 points give
     * 2; otherwise the arrival zone index.
     */
    public int getWaypointCount() {
        if (tariff == null)
            return 0;
        TariffCalculator m = tariff.findModifier(TariffCalculator.class);
        if (m == null)
            return getZoneIndex();
        return Math.max(m.pointCount() - 1, 0);
    }

    /**
     * The cast is unchecked: the caller's target type decides T, and createFor assigns it to a
     * Taxometer.
     */
    public <T> T withLog(boolean value) {
        logEnabled = value;
        return (T) this;
    }

    /**
     * The instance lock keeps fixes apart from reset, pause, resume and stop; errors are logged
     * and reported, never thrown.
     */
    public synchronized void addPosition(GpsFix loc) {
        try {
            handleLocation(loc);
        } catch (Exception exception) {
            Log.e("taxometer", "addPosition() error", exception);
            ConnectionManager.sendLogToServer("Taxometer.addPosition() error: " + exception.toString());
        }
    }

    public String getCostSummary() {
        if (tariff == null)
            return null;
        TariffCalculator m = tariff.findModifier(TariffCalculator.class);
        if (m == null)
            return null;
        return m.lastSummary;
    }

    public void setServerCost(boolean use) {
        preferServerCost = use;
    }

    public int getElapsedSeconds() {
        if (tariff == null)
            return 0;
        TariffCalculator m = tariff.findModifier(TariffCalculator.class);
        if (m == null)
            return 0;
        // Rounds to the nearest second: 2500 ms since the last calculation gives 3.
        return Math.round((System.currentTimeMillis() - m.lastCalcTime) / 1000f);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getState() {
        synchronized (stateMap) {
            return stateMap.getString("val");
        }
    }

    public WaitTimer getWaitTimer() {
        return waitTimer;
    }

    /**
     * All clocks restart and counters clear at once, but money is seeded later by the serial task,
     * so getTotalCost may show the previous ride's cents until that task runs.
     */
    public synchronized void reset() {
        lastMoveTime = SystemClock.elapsedRealtime();
        lastStopTime = SystemClock.elapsedRealtime();
        segmentStart = SystemClock.elapsedRealtime();
        stayTime = 0;
        pathLength = 0;
        lastLocation = null;
        startTime = SystemClock.elapsedRealtime();
        state = State.STOIM;
        pauseSeconds = 0;
        extraTime = 0L;
        extraDistance = 0L;
        openLog();
        // moneyCents keeps its old value until this serial task seeds it from tariff.getStartCost()
        // under the instance lock.
        MainService.executeSerial(new SafeRunnable() {
            @Override
            public void execute() {
                synchronized (Taxometer.this) {
                    tariff.refresh();
                    moneyCents = tariff.getStartCost();
                }
            }
        });
    }

    /**
     * Integer division drops part seconds: a 2999 ms segment adds 2. Refreshing the wait timer
     * keeps paused time out of the next wait.
     */
    public synchronized void pause() {
        state = State.PAUSE;
        pauseSeconds += ((SystemClock.elapsedRealtime() - segmentStart) / 1000);
        waitTimer.refresh();
    }

    public boolean isStarted() {
        return state != State.STOP;
    }

    /**
     * Clearing lastLocation keeps the first fix after a pause from bridging the paused gap with
     * distance.
     */
    public synchronized void resume() {
        state = State.EDEM;
        lastLocation = null;
        lastStopTime = SystemClock.elapsedRealtime();
        lastMoveTime = SystemClock.elapsedRealtime();
        startTime = SystemClock.elapsedRealtime();
        segmentStart = SystemClock.elapsedRealtime();
        waitTimer.resume();
    }

    /**
     * After stop, getTotalSeconds returns pauseSeconds only, and the log is closed and sent on.
     */
    public synchronized void stop() {
        try {
            // A running segment ends here, as in pause.
            if (state == State.EDEM || state == State.STOIM)
                pauseSeconds += ((SystemClock.elapsedRealtime() - segmentStart) / 1000);
            state = State.STOP;

        } catch (Exception e) {
            ConnectionManager.sendLogToServer(e.toString());
        }
        closeLog();
    }

    public double getTotalCost() {
        // With preferServerCost, only tariff.getTotalCost() counts; otherwise the larger of it
        // and the metered cents. Both are in cents, e.g. 35000 gives 350.0.
        double cost =
                preferServerCost ? tariff.getTotalCost() : Math.max(moneyCents, tariff.getTotalCost());
        cost /= 100;
        return cost;
    }

    /**
     * Stay seconds times cents per second, in currency units: 120 s at 5 cents gives 6.0.
     */
    public double getStayCharge() {
        return stayTime * tariff.getCostPerSecond() / 100;
    }

    public double getStayTime() {
        return stayTime;
    }

    /**
     * While driving or standing, the running segment is added in whole seconds.
     */
    public long getTotalSeconds() {
        if (state == State.PAUSE || state == State.STOP) return pauseSeconds;
        return pauseSeconds + ((SystemClock.elapsedRealtime() - segmentStart) / 1000);
    }

    public enum State {
        STOP, EDEM, STOIM, PAUSE
    }
}

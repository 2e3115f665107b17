/*
 * Turns Android location and GPS status callbacks into app state. Each location fix is optionally
 * logged, converted into a GpsFix with bearing and speed in km/h, and handed to TaxiAppController
 * on MainService's serial executor. When a fix reports zero bearing or zero speed, those values
 * are derived from the last fix whose accuracy was within AppConfig.maxAccuracy. GPS status
 * callbacks refresh a cached GpsStatus that satellite counts are read from. Enable and disable
 * events for the GPS provider are forwarded to the connectivity monitor.
 */
package android.taxi;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.taxi.activities.WinManager;
import android.taxi.data.SafeRunnable;
import android.taxi.services.ConnectivityMonitor;
import android.taxi.services.MainService;
import android.util.Printer;

import app.directions.GpsFix;

import java.util.Locale;

public class GpsTracker implements GpsStatus.Listener, LocationListener {

    private Location lastLocation = null;
    private LocationManager locationManager = null;
    private GpsStatus gpsStatus = null;
    /**
     * When false, logLocation returns before building anything, so none of the three log files is
     * written.
     */
    public static boolean debugLog;

    /**
     * Holder idiom: the instance is created the first time getInstance touches this class, and JVM
     * class initialization makes that creation happen once, even across threads.
     */
    private static class InstanceHolder {
        public static final GpsTracker instance = new GpsTracker();
    }

    /**
     * Only the GPS status listener is registered here. If getting the manager throws, no listener
     * is added, gpsStatus stays null and getSatelliteCount reports 0 and 0.
     */
    private GpsTracker() {
        if (tryGetLocationManager() != null) {
            tryGetLocationManager().addGpsStatusListener(this);
        }
    }

    public static GpsTracker getInstance() {
        return InstanceHolder.instance;
    }

    private String toText(Object o) {
        if (o == null) return "null"; else return o.toString();
    }

    private void logLocation(Location loc) {
        if (!debugLog) return;

        Printer pr = new Printer() {
            public void println(String x) {
                TaxiAppController.writeLog(x, "dump.gps.taxi.log");
            }
        };
        TaxiAppController.writeLog( toText(loc), "string.gps.taxi.log" );
        if (loc == null) return;

        loc.dump(pr, "gps");

        // Columns are bearing truncated to whole degrees, longitude and latitude to five decimals,
        // speed converted from m/s to km/h and truncated, fix time in whole seconds, and accuracy.
        // A speed of 10 m/s prints as 36.
        String strLocation = String.format(Locale.getDefault(), "%3d, %.5f, %.5f, %2d, %d, %.2f",
                (short)loc.getBearing(), loc.getLongitude(), loc.getLatitude(), (short)(loc.getSpeed() * 3.6),  (int)(loc.getTime() / 1000), loc.getAccuracy()
        );
        TaxiAppController.writeLog( strLocation, "gpsposition.gps.taxi.log" );
    }

    /**
     * Returns km/h from the straight-line distance to the last accepted fix over the time between
     * them. For example, 50 m in 5000 ms gives 50 / 5 * 3.6 = 36. With no previous fix it returns
     * 0. When both fixes carry the same time, it uses the previous fix's own speed converted to
     * km/h rather than dividing by a zero interval.
     */
    private float calcSpeed(Location loc) {
        if (lastLocation == null) return 0;
        float dist = loc.distanceTo(lastLocation);
        long dt = loc.getTime() - lastLocation.getTime();
        if (dt == 0) return (lastLocation.getSpeed()) * 3.6f;

        return dist / (dt/1000f) * 3.6f;
    }

    /**
     * Bearing from the last accepted fix to this one, or 0 when there is none.
     */
    private float calcBearing(Location loc) {
        if (lastLocation == null) return 0;
        return lastLocation.bearingTo(loc);
    }

    /**
     * Any exception from the lookup is swallowed and turned into null, so callers must check the
     * result.
     */
    private LocationManager tryGetLocationManager() {
        try {
            return getLocationManager();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The manager is looked up once through the current activity and cached. Later calls reuse it
     * even if a different activity becomes current.
     */
    private synchronized LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) WinManager.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }


    public synchronized GpsStatus getGpsStatus() {
        return gpsStatus;
    }

    public class SatelliteCount {
        public int total;
        public int usedInFix;
        public SatelliteCount(int total, int usedInFix) {
            this.total = total;
            this.usedInFix = usedInFix;
        }
    }

    /**
     * Counts every satellite in the cached status and, separately, those flagged as used in the
     * fix. With no status yet, the result is 0 and 0.
     */
    public SatelliteCount getSatelliteCount() {
        GpsStatus gpsStatus = getGpsStatus();
        if (gpsStatus == null) return new SatelliteCount(0, 0);
        int total = 0, usedInFix = 0;
        for (GpsSatellite sat : gpsStatus.getSatellites()) {
            total++;
            if (sat.usedInFix()) usedInFix++;
        }
        SatelliteCount res = new SatelliteCount(total, usedInFix);
        return res;
    }

    @Override
    public synchronized void onGpsStatusChanged(int event) {
        if (tryGetLocationManager() == null) return;
        // Passing the previous object lets LocationManager refill it instead of allocating a new
        // one. On the first event it is null and a fresh status is returned.
        gpsStatus = tryGetLocationManager().getGpsStatus( gpsStatus );
    }

    @Override
    public synchronized void onLocationChanged(final Location loc) {
        logLocation(loc);

        // Zero bearing or zero speed from the provider is treated as missing and replaced with
        // values derived from lastLocation. Provider speed is converted from m/s to km/h. This
        // runs before lastLocation is updated, so the comparison is with the previous accepted
        // fix.
        final GpsFix fix = loc == null ? null :
                new GpsFix( loc.getBearing() == 0 ? calcBearing(loc) : loc.getBearing(),
                loc.getLongitude(), loc.getLatitude(), loc.getSpeed() == 0 ? calcSpeed(loc) : loc.getSpeed() * 3.6f,
                (int)(loc.getTime() / 1000), loc.getAccuracy() );

        // Only fixes within AppConfig.maxAccuracy become the reference for later derived bearing
        // and speed. Less accurate fixes are still passed on to the controller.
        if (loc != null && loc.getAccuracy() <= AppConfig.maxAccuracy) {
            lastLocation = loc;
        }

        // The controller update runs later on MainService's serial executor, outside this lock. A
        // null loc reaches it as a null fix.
        MainService.executeSerial(new SafeRunnable() {
            @Override
            public void execute() {
                TaxiAppController.location = loc;
                TaxiAppController.updateGpsCoord(fix);
            }
        });
    }


    @Override
    public void onProviderDisabled(String provider) {
        // Other providers are ignored. onProviderEnabled passes the two flags the other way round.
        if (provider == null || !provider.equals(LocationManager.GPS_PROVIDER)) return;
        TaxiAppController.connectivityMonitor.onStateChanged(ConnectivityMonitor.ConnectivityType.GPS, true, false);
        TaxiAppController.showMessage("GPS DISABLED");
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider == null || !provider.equals(LocationManager.GPS_PROVIDER)) return;
        TaxiAppController.connectivityMonitor.onStateChanged(ConnectivityMonitor.ConnectivityType.GPS, false, true);
        TaxiAppController.showMessage("GPS ENABLED");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}

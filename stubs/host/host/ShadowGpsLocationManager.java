/*
 * Host wiring, not project code: Robolectric's location manager refuses GpsStatus listeners on
 * SDK 35, while the app (written for older devices) registers one. This shadow accepts them,
 * tells them when the console's "gps" sets the satellites in view, and answers the GPS status
 * with those satellites, each used in the fix.
 */
package host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    private static final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<>();
    private static GnssStatus satellites = new GnssStatus.Builder().build();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        listeners.add(listener);
        return true;
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(satellites, 0);
    }

    /** This many GPS satellites in view, all used in the fix; the listeners are told. */
    static void setSatellites(int count) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int svid = 1; svid <= count; svid++)
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 40f, 45f, 0f, true, true, true, false, 0f, false, 0f);
        satellites = b.build();
        for (GpsStatus.Listener l : listeners) l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}

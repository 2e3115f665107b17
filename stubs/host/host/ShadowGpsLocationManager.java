/*
 * Host wiring, not project code: Robolectric's location manager refuses GpsStatus listeners on
 * SDK 35, while the app (written for older devices) registers one. This shadow accepts it.
 */
package host;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }
}

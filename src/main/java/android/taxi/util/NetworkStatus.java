package android.taxi.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.taxi.services.MainService;

/**
 * State of the device's connections, read from the platform services. Callers may pass a null
 * context (no screen in front): MainService is used then; with neither, every answer is the
 * "unknown" one (false, or null for getMobileDataEnabled and getWifiBssid).
 */
@SuppressWarnings("deprecation")
public class NetworkStatus {
    /** Settings.Global key of the mobile-data switch (hidden in the SDK). */
    private static final String MOBILE_DATA = "mobile_data";

    private static final NetworkStatus instance = new NetworkStatus();

    private NetworkStatus() {
    }

    public static NetworkStatus getInstance() {
        return instance;
    }

    /**
     * BSSID of the Wi-Fi network in use, or null if the active network is not Wi-Fi.
     */
    public String getWifiBssid(Context context) {
        Context app = resolve(context);
        if (app == null || !isWifi(app)) return null;
        WifiInfo info = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        return info != null ? info.getBSSID() : null;
    }

    /** The active network is a connected Wi-Fi network. */
    public boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isAirplaneModeOn(Context context) {
        Context app = resolve(context);
        if (app == null) return false;
        return Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** Some network (of any kind) is active and connected. */
    public boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Position of the user's mobile-data switch (Settings.Global "mobile_data"); null if unknown,
     * e.g. when the setting is absent.
     */
    public Boolean getMobileDataEnabled(Context context) {
        Context app = resolve(context);
        if (app == null) return null;
        int value = Settings.Global.getInt(app.getContentResolver(), MOBILE_DATA, -1);
        if (value < 0) return null;
        return Boolean.valueOf(value != 0);
    }

    /**
     * The user switched mobile data off. Unknown counts as not disabled, so a connection that
     * simply dropped is not taken for one the driver turned off.
     */
    public boolean isDataDisabled(Context context) {
        return Boolean.FALSE.equals(getMobileDataEnabled(context));
    }

    public boolean isGpsEnabled(Context context) {
        Context app = resolve(context);
        if (app == null) return false;
        return ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private NetworkInfo activeNetwork(Context context) {
        Context app = resolve(context);
        if (app == null) return null;
        return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    private static Context resolve(Context context) {
        if (context == null && MainService.isRunning()) {
            try {
                context = MainService.getInstance();
            } catch (IllegalStateException e) {
                return null;
            }
        }
        if (context == null) return null;
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}

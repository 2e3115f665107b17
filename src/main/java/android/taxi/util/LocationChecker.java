package android.taxi.util;

import android.app.Activity;
import android.os.SystemClock;
import android.taxi.data.ToastTask;
import android.widget.Toast;

/**
 * Warns the driver when the periodic position report finds no valid GPS fix.
 */
public class LocationChecker {
    /** At most one warning per minute, while the reports run every few seconds. */
    private static final long WARNING_INTERVAL_MS = 60 * 1000L;

    private static boolean warned;
    private static long lastWarningTime;

    private LocationChecker() {
    }

    /**
     * Shows a long toast on the given screen: "GPS отключен" if the GPS provider is off, else "Нет
     * сигнала GPS". Does nothing without a screen or within a minute of the previous warning.
     */
    public static void showGpsWarning(Activity activity) {
        if (activity == null) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (LocationChecker.class) {
            if (warned && now - lastWarningTime < WARNING_INTERVAL_MS) return;
            warned = true;
            lastWarningTime = now;
        }
        String message = NetworkStatus.getInstance().isGpsEnabled(activity)
                ? "Нет сигнала GPS!"
                : "GPS отключен! Включите GPS.";
        activity.runOnUiThread(new ToastTask(activity, message, Toast.LENGTH_LONG));
    }
}

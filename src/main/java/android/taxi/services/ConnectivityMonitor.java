/*
 * Turns connectivity changes reported through onStateChanged into an unregister. When the app is
 * started and parkNo is neither -1 nor 0, certain changes set the require-unregister flag in
 * AppConfig, call TaxiAppController.sendUnregister and show a dialog with the reason. Four changes
 * lead there: airplane mode turning on, mobile data turning off, GPS turning off, and Wi-Fi
 * turning off when no connection remains and data is reported disabled. Every other change only
 * logs or returns.
 */
package android.taxi.services;

import android.app.Activity;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.activities.WinManager;
import android.taxi.util.NetworkStatus;
import android.util.Log;

/**
 * Мониторит коннект девайса
 */
public class ConnectivityMonitor {

    /**
     * Kinds of state the caller reports; CONNECTION has no case in handleStateChange, so it falls
     * to the default branch and is ignored.
     */
    public enum ConnectivityType {
        GPS,
        MOBILE_DATA,
        AIRPLANE_MODE,
        CONNECTION,
        WIFI
    }

    private final String tag = this.getClass().getSimpleName();
    /**
     * Connectivity queries against the current activity, used by both the mobile-data and Wi-Fi
     * branches.
     */
    private final NetworkStatus networkHelper = NetworkStatus.getInstance();

    /**
     * Each branch either returns early or does the same three steps (flag, unregister, message)
     * and breaks to the single dialog call at the end, so a dialog is only shown after an
     * unregister.
     */
    private void handleStateChange(ConnectivityType type, boolean wasEnabled, boolean enabled) {
        if (!TaxiAppController.isStarted())
            return;

        // Logged before the parkNo checks, so every change is logged once the app is started, even
        // when nothing else happens.
        Log.i(tag, type + " enabled: " + enabled);

        if (TaxiAppController.parkNo == -1) return;
        if (TaxiAppController.parkNo == 0) return;

        String msg = "";

        switch (type) {
            default:
                return;

            case AIRPLANE_MODE:
                if (enabled) {
                    AppConfig.setRequireUnregister(true, false);

                    TaxiAppController.sendUnregister();
                    msg = "Вы сняты со стоянки, т.к. отключили Интернет!";
                } else {
                    return;
                }
                break;

            case MOBILE_DATA:
                if (!enabled) {
                    // Mobile data turning off is ignored while the device is still connected, for
                    // example over Wi-Fi.
                    if (networkHelper.isConnected(WinManager.getCurrentActivity())) {
                        return;
                    }

                    AppConfig.setRequireUnregister(true, false);

                    TaxiAppController.sendUnregister();
                    msg = "Вы сняты со стоянки, т.к. отключили Интернет!";
                } else {
                    return;
                }
                break;

            case GPS:
                if (!enabled) {
                    AppConfig.setRequireUnregister(true, false);

                    TaxiAppController.sendUnregister();
                    msg = "Вы сняты со стоянки, т.к. отключили GPS!";
                } else {
                    return;
                }
                break;

            case WIFI:
                if (enabled) {
                    return;
                }

                Activity currentActivity = WinManager.getCurrentActivity();

                // если не отключен интернет то на фиг
                if (networkHelper.isConnected(currentActivity)) {
                    return;
                }

                // если интернета нет и wi-fi корректно отключен - то отлипаем
                if (networkHelper.isDataDisabled(currentActivity)) {
                    AppConfig.setRequireUnregister(true, false);

                    TaxiAppController.sendUnregister();
                    msg = "Вы сняты со стоянки, т.к. отключили Интернет!";
                } else {
                    // если инета нет и инет сам пропал - ничего не делаем
                    return;
                }
                break;
        }

        WinManager.showDialog(msg, -1, (byte) 2);
    }

    /**
     * Public entry point; passes the event straight to handleStateChange.
     */
    public void onStateChanged(ConnectivityType type, boolean wasEnabled, boolean enabled) {
        handleStateChange(type, wasEnabled, enabled);
    }
}

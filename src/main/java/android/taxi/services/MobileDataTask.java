/*
 * Timer task that polls the mobile-data setting. When the setting differs from the last polled
 * value, it shows a message and reports the old/new pair to the shared ConnectivityMonitor. The
 * first poll only records the state.
 */
package android.taxi.services;

import android.app.Activity;
import android.taxi.TaxiAppController;
import android.taxi.activities.WinManager;
import android.taxi.net.ConnectionManager;
import android.taxi.data.SafeRunnable;
import android.taxi.util.NetworkStatus;
import android.util.Log;

import java.util.TimerTask;

/**
 * Task, отслеживающий включение/выключение мобильной сети.
 */
public class MobileDataTask extends TimerTask {
	/**
	 * Null until the first poll made after the controller has started.
	 */
	private Boolean lastMobileDataState;

	/**
	 * Проверяет состояние мобильной сети и сообщает об изменениях
	 */
	public void checkMobileData() {
		if (!TaxiAppController.isStarted()) return;

		Activity activity = WinManager.getCurrentActivity();
		NetworkStatus s = NetworkStatus.getInstance();
		// The setting is read through the current activity, and equals below compares the boxed
		// values by value.
		Boolean isMobileData = s.getMobileDataEnabled(activity);
		// The first poll only records the baseline, so startup is never reported as a change.
		if (lastMobileDataState == null) {
			lastMobileDataState = isMobileData;
			return;
		}

		if (!lastMobileDataState.equals(isMobileData)) {
			TaxiAppController.showMessage("MOBILE DATA " + (isMobileData ? "ENABLED" : "DISABLED"));
			TaxiAppController.connectivityMonitor.onStateChanged(ConnectivityMonitor.ConnectivityType.MOBILE_DATA, lastMobileDataState, isMobileData);
			lastMobileDataState = isMobileData;
		}
	}

	@Override
	public void run() {
		// Exceptions are logged and reported rather than thrown, because an exception escaping a
		// TimerTask ends the owning Timer's thread.
		try {
			checkMobileData();
		} catch (Exception e) {
			Log.e(SafeRunnable.class.getSimpleName(), "runUnsafe() in SafeRunnable error:", e);
			ConnectionManager.reportExceptionWithMessage(e, "runUnsafe() in SafeRunnable error:\n");
		}
	}

}

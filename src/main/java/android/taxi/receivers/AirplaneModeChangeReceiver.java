/*
 * Forwards airplane-mode broadcasts to the shared ConnectivityMonitor as an old/new pair, after
 * showing a message. It keeps the last mode it reported between calls.
 */
package android.taxi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.taxi.TaxiAppController;
import android.taxi.services.ConnectivityMonitor;
import android.taxi.util.NetworkStatus;

public class AirplaneModeChangeReceiver extends BroadcastReceiver {
	/**
	 * Null until the first broadcast; after that it holds the mode last passed to the monitor.
	 */
	private Boolean previousAirplaneMode = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean airPlaneMode = NetworkStatus.getInstance().isAirplaneModeOn(context);

		// On the first broadcast the previous value is seeded as the opposite of the current one,
		// so that broadcast is reported as a change when it is forwarded: current true gives
		// previous false.
		if (previousAirplaneMode == null) {
			previousAirplaneMode = !airPlaneMode;
		}

		// Before TaxiAppController has started, nothing is forwarded and previousAirplaneMode
		// keeps its value.
		if (!TaxiAppController.isStarted()) return;

		TaxiAppController.showMessage("airplane mode " + (airPlaneMode ? "enabled" : "disabled"));
		TaxiAppController.connectivityMonitor.onStateChanged(ConnectivityMonitor.ConnectivityType.AIRPLANE_MODE, previousAirplaneMode, airPlaneMode);
		previousAirplaneMode = airPlaneMode;
	}
}

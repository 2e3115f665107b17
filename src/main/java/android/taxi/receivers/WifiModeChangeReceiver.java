/*
 * While MainService runs, turns Wi-Fi state broadcasts into enabled/disabled transitions for the
 * shared ConnectivityMonitor. Intermediate states and repeats are dropped by comparing each state
 * with the last one reported.
 */
package android.taxi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.taxi.TaxiAppController;
import android.taxi.services.ConnectivityMonitor;
import android.taxi.services.MainService;

public class WifiModeChangeReceiver extends BroadcastReceiver {
	/**
	 * Looked up on the first broadcast and kept for later ones.
	 */
	private WifiManager wifiManager = null;
	/**
	 * -1 means no settled state seen yet; otherwise it holds WIFI_STATE_ENABLED or
	 * WIFI_STATE_DISABLED.
	 */
	private int lastWifiState = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!MainService.isRunning()) return;

		if (wifiManager == null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		if (wifiManager == null) return;

		int wifiState = wifiManager.getWifiState();

		// only the settled enabled/disabled states are of interest
		if (wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_DISABLED) return;
		// For the first settled state the last state is seeded with its opposite, so it is
		// reported as a change: ENABLED is reported as false to true.
		if (lastWifiState == -1) {
			lastWifiState = wifiState == WifiManager.WIFI_STATE_ENABLED ? WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED;
		}

		// A repeat of the same settled state, such as two ENABLED broadcasts in a row, is not
		// forwarded.
		if (wifiState == lastWifiState) return;
		TaxiAppController.connectivityMonitor.onStateChanged(ConnectivityMonitor.ConnectivityType.WIFI, lastWifiState == WifiManager.WIFI_STATE_ENABLED, wifiState == WifiManager.WIFI_STATE_ENABLED);
		lastWifiState = wifiState;
	}
}

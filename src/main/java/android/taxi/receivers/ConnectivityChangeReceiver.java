/*
 * Logs connectivity-change broadcasts for diagnosis once the app controller has started. It reads
 * the network info and the no-connectivity flag from the extras but changes no state.
 */
package android.taxi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.taxi.TaxiAppController;
import android.util.Log;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before TaxiAppController has started are dropped without logging.
		if (!TaxiAppController.isStarted()) return;

		Log.d(getClass().getSimpleName(), "intent: " + intent);

		if (intent != null && intent.getExtras() != null) {
			Log.d(getClass().getSimpleName(), "extras: " + intent.getExtras().toString());

			// The network-info extra may be absent, so it is null-checked before its type, subtype
			// and state are logged.
			NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (ni != null) {
				Log.d(getClass().getSimpleName(), String.format("network %s[%s] set state %s",
						ni.getTypeName(), ni.getSubtypeName(), ni.getState()));
			}

			// The flag defaults to false when the extra is missing, so only an explicit true logs
			// the no-connection line.
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
				Log.d(getClass().getSimpleName(), "no active connections");
			}
		}
	}
}

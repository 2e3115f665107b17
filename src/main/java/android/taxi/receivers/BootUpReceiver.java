/*
 * On device boot, clears the stored registration flags, then opens ParkingsWin in a new task when
 * PacketStore reports a stored packet for code 30.
 */
package android.taxi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.taxi.AppConfig;
import android.taxi.activities.ParkingsWin;
import android.taxi.util.PacketStore;

public class BootUpReceiver extends BroadcastReceiver {
	/**
	 * Initializes AppConfig, then writes "0" to three preference keys. Any exception is swallowed,
	 * so a failure here does not stop onReceive from going on to the packet check.
	 */
	private void resetRegistrationFlags(Context context) {
		try {
			AppConfig.initPreferences(context);
			AppConfig.putString("requireUnregister", "0");
			AppConfig.putString("started", "0");
			AppConfig.putString("registered", "0");
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onReceive(Context context, Intent bootIntent) {
		resetRegistrationFlags(context);
		boolean parkingOrder = PacketStore.hasPacket((byte) 30, context);

		if (parkingOrder) {
			Intent intent = new Intent(context, ParkingsWin.class);
			// The receiver's context is not an activity, so the activity needs
			// FLAG_ACTIVITY_NEW_TASK to start.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}

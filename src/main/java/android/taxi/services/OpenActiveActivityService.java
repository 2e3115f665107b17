/*
 * Started from the foreground notification, it finishes the current activity and opens the same
 * activity class again with the extras of its launching intent, then stops itself.
 */
package android.taxi.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.taxi.activities.WinManager;

/**
 * Пересоздает текущую активити с теми же аргументами
 */
public class OpenActiveActivityService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);

		Activity currentActivity = WinManager.getCurrentActivity();
		Bundle currentArgs = currentActivity.getIntent().getExtras();
		// An activity started without extras still gets an empty Bundle, so showWindow never
		// receives null arguments.
		if (currentArgs == null) {
			currentArgs = new Bundle();
		}
		Class currentClass = currentActivity.getClass();

		WinManager.getCurrentActivity().finish();
		// The window is opened with MainService as the context, so MainService must be running or
		// getInstance throws.
		WinManager.showWindow(MainService.getInstance(), currentClass, currentArgs);

		stopSelf();

		return result;
	}
}

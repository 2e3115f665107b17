/*
 * While a taximeter session is started, feeds it the current valid coordinate every second and
 * keeps TaxometrWin in front, reopening it when it is not running. Both jobs run on one named
 * single-thread scheduler. Once the controller has stopped or the session is missing or not
 * started, the check job stops the service, and onDestroy shuts the scheduler down.
 */
package android.taxi.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.taxi.TaxiAppController;
import android.taxi.activities.TaxometrWin;
import android.taxi.activities.WinManager;
import android.taxi.data.SafeRunnable;
import android.taxi.meter.Taxometer;

import app.directions.NamedThreadFactory;
import app.directions.Utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaxometerService extends Service {
	/**
	 * Created in onStartCommand and shut down in onDestroy, which waits up to 3000 ms.
	 */
	private static volatile ScheduledThreadPoolExecutor scheduler;

	/**
	 * Does nothing when there is no session or it has not started; otherwise it adds one position
	 * per call.
	 */
	private void updateTaximeter() {
		Taxometer meter = TaxometrWin.getSession();
		if (meter == null) {
			return;
		}

		if (!meter.isStarted()) {
			return;
		}

		meter.addPosition(TaxiAppController.getValidCoord());
	}

	/**
	 * Stops the service once there is no started session to show. The window is reopened only when
	 * TaxometrWin is not already running.
	 */
	private void ensureTaxometrShown() {
		Taxometer meter = TaxometrWin.getSession();
		if (!TaxiAppController.stopped && meter != null && meter.isStarted()) {
			if (!TaxometrWin.isRunning()) {
				showTaxometrWin();
			}
		} else {
			stopSelf();
		}
	}

	private void showTaxometrWin() {
		WinManager.getCurrentActivity().finish();
		Intent intent = new Intent();
		intent.setClass(this, TaxometrWin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("closeAfter", true);

		startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		Utils.shutdownQuietly(scheduler, 3000L, TimeUnit.MILLISECONDS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The check interval defaults to 1000 ms, including when a sticky restart delivers a null
		// intent.
		long topCheckTime = intent == null ? 1000L : intent.getLongExtra("onTopCheckTime", 1000L);
		scheduler = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("taxometer-service"));
		// Both jobs share the single scheduler thread, so they never overlap. With a fixed delay,
		// a slow run pushes the next one back.
		scheduler.scheduleWithFixedDelay(new SafeRunnable() {
			@Override
			public void execute() {
				ensureTaxometrShown();
			}
		}, topCheckTime, topCheckTime, TimeUnit.MILLISECONDS);

		// Position updates start at once and repeat 1000 ms after each previous run ends.
		scheduler.scheduleWithFixedDelay(new SafeRunnable() {
			@Override
			public void execute() {
				updateTaximeter();
			}
		}, 0, 1000L, TimeUnit.MILLISECONDS);

		// START_STICKY asks the system to recreate the service after it is killed, passing a null
		// intent.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}

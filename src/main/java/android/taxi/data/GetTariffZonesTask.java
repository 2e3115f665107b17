/*
 * A background thread that fetches tariff zone polygons for the current city and then saves and
 * loads them into AppConfig. Each run first waits for a one-minute slot shared across all
 * instances. It then tries up to ten times, pausing 30 seconds after each failure. The error from
 * the last failed attempt is reported only when the attempts end without success.
 */
package android.taxi.data;

import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.net.ConnectionManager;
import android.taxi.request.zone.ZonePolygonsRequest;
import android.taxi.services.MainService;
import android.util.Log;

import java.io.IOException;

import org.json.simple.JSONObject;

public class GetTariffZonesTask extends Thread {

	private Throwable lastError;
	/**
	 * The static start value one minute in the past lets the first request go out at once.
	 */
	private static long lastRequestTime = System.currentTimeMillis() - 60000;

	// spaces consecutive requests at least one minute apart
	private void throttle() {
		long ms = 0;
		synchronized (GetTariffZonesTask.class) {
			// A request within the last minute, or a slot already reserved ahead, books the next
			// slot inside the lock, so concurrent callers queue in turn. For example, a previous
			// request at 0 s and a call at 20 s book 60 s and sleep 40 s; a further call at 30 s
			// books 120 s and sleeps 90 s.
			if (lastRequestTime > System.currentTimeMillis() - 60000) {
				lastRequestTime += 60000;
				ms = lastRequestTime - System.currentTimeMillis();
			} else {
				lastRequestTime = System.currentTimeMillis();
			}
		}
		if (ms > 0) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void reportError(Throwable e) {
		if (e == null) return;
		ConnectionManager.reportExceptionWithMessage(e, "Can't load tariff zones");
	}

	private JSONObject checkResponse(JSONObject response) throws IOException {
		if (response == null || !Boolean.TRUE.equals(response.get("success"))) throw new IOException("bad received data");
		return response;
	}

	private boolean tryLoad() {
		try {
			loadZones();
			return true;
		} catch (IllegalArgumentException e) {
			Log.i("GetTariffZonesTask", "wait for server IPs");
			lastError = e;
		} catch (Exception | Error e) {
			Log.e("TEST", "error:", e);
			lastError = e;
		}
		try {
			Thread.sleep(30000);
		} catch (InterruptedException ignored) {
			// Restoring the interrupt flag lets the loop in run see isInterrupted() and stop
			// retrying.
			Thread.currentThread().interrupt();
		}
		return false;
	}

	private void loadZones() throws IOException {
		String callId = Integer.toString(AppConfig.callId);
		String cityId = AppConfig.getCityId();
		JSONObject response = MainService.sendRequest(new ZonePolygonsRequest(callId, AppConfig.password, cityId));
		// Only a response whose "success" is exactly Boolean.TRUE passes. A "data" value that is
		// not a JSON object fails with a cast error, which tryLoad catches.
		JSONObject data = (JSONObject) checkResponse(response).get("data");
		AppConfig.saveZones(data, cityId);
		TaxiAppController.showMessage("тарифные зоны обновлены");
		AppConfig.loadZonePolygons(data, cityId);
		Log.i("TEST", "tariff zones loaded from server");
		// Clearing lastError after a success keeps run from reporting an earlier attempt's error.
		lastError = null;
	}

	@Override
	public void run() {
		throttle();
		// The loop body is empty: the condition does the work, stopping on success, on interrupt,
		// or after ten attempts.
		for (int i = 0; i < 10 && !isInterrupted() && !tryLoad(); i++);
		reportError(lastError);
	}
}

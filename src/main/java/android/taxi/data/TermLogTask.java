/*
 * A low-priority thread that posts a JSON log payload, with its type, this device's callId and a
 * per-task random id, to the configured host. It tries up to five times and pauses 15 seconds
 * after each failed attempt.
 */
package android.taxi.data;

import android.taxi.AppConfig;
import android.taxi.util.Utils;
import android.util.Log;

import app.directions.JsonHttp;

import java.util.UUID;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TermLogTask extends Thread {

	/**
	 * Generated once per task, so every retry of the same log carries the same id.
	 */
	private final String requestUuid = UUID.randomUUID().toString().replaceAll("-", "");
	private JSONAware payload;
	private final int logType;

	public TermLogTask(JSONAware payload, int logType) {
		this.payload = payload;
		this.logType = logType;
		this.setPriority(MIN_PRIORITY);
	}

	public boolean sendLog() {
		try {
			// With no host known yet, the attempt goes to the wait-and-retry path through this
			// exception.
			if (AppConfig.getHost() == null) throw new IllegalArgumentException();
			String reply = JsonHttp.postJson(
											"http://" + AppConfig.getHost() + ":31184/TaxiOrderFormWeb2/ajax/term_log",
											Utils.jsonObject("type", logType,
																 "callId", AppConfig.callId + "",
																 "uid", requestUuid,
																 "data", payload));
			JSONObject result = (JSONObject) JSONValue.parse(reply);
			// Success requires the reply to parse as an object whose "success" is exactly
			// Boolean.TRUE. Other JSON values fail the cast and are logged as errors.
			return (result != null && Boolean.TRUE.equals(result.get("success")));
		} catch (IllegalArgumentException e) {
			Log.i("TermLogTask", "wait for server IPs");
		} catch (Exception e) {
			Log.e("TermLogTask", "error:", e);
		}
		try {
			Thread.sleep(15000);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag makes run stop retrying.
			Thread.currentThread().interrupt();
		}
		return false;
	}

	@Override
	public void run() {
		for (int i = 0; i < 5 && !isInterrupted(); i++) {
			if (sendLog()) break;
		}
	}
}

/*
 * Checks on a background thread whether any package from the semicolon-separated PROHIBITEDAPPS
 * setting is installed. For the first one found in list order, it opens DeleteInstruction with
 * that package, stops TaxiAppController and MainService, and finishes the current activity. The
 * check runs on MainService's parallel pool.
 */
package android.taxi.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.activities.DeleteInstruction;
import android.taxi.activities.ParkingsWin;
import android.taxi.activities.WinManager;

import java.util.ArrayList;
import java.util.List;

import app.directions.func.Callback;

import org.slf4j.LoggerFactory;

public class ProhibitedAppsChecker {
	private static final org.slf4j.Logger log = LoggerFactory.getLogger(ProhibitedAppsChecker.class);

	/**
	 * Запускает асинхронную проверку запрещенных приложений.
	 */
	public static void checkAsync(final ProhibitedAppsChecker checker) {
		// Skipped when AppConfig reports a test call. When MainService is not running, withService
		// does nothing, so no check is made.
		if (AppConfig.isTestCall()) return;

		MainService.withService(mainService -> {
			mainService.getScheduledExecutor().execute(() -> checker.checkProhibitedApps(mainService));
		});
	}


	/**
	 * The package as installed on the device: enabled with its label, or disabled when absent.
	 */
	private ParkingsWin.DialogItem matchProhibitedApp(Context context, String pkg) {
		PackageManager pm = context.getPackageManager();
		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// and the catch turns that into a disabled item labelled with the package name.
			return new ParkingsWin.DialogItem(true, pkg, pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
		} catch (PackageManager.NameNotFoundException e) {
			return new ParkingsWin.DialogItem(false, pkg, pkg);
		}
	}

	/**
	 * Returns the first listed package that is installed, or null when the list is empty or none
	 * is installed. For [a, b] with only b installed, it returns b.
	 */
	public String findFirstProhibitedApp(Context context, List<String> suspiciousApps) {
		for (String pkg : suspiciousApps) {
			ParkingsWin.DialogItem matched = matchProhibitedApp(context, pkg);
			if (matched.enabled) {
				return matched.tag;
			}
		}

		return null;
	}

	public void checkProhibitedApps(final Context context) {
		AppConfig.fetchIfPresent("PROHIBITEDAPPS", (list) -> checkProhibitedAppList(context, list));
	}

	/**
	 * Empty entries from doubled separators are skipped: "a;;b" becomes [a, b].
	 */
	public void checkProhibitedAppList(Context context, String pList) {
		List<String> prohibitedList = new ArrayList<>();
		for (String s : pList.split(";")) {
			if (s.isEmpty()) continue;
			prohibitedList.add(s);
		}
		notifyProhibitedApp(context, prohibitedList, prohibitedName -> {
			final Activity activity = WinManager.getCurrentActivity();
			// The shutdown steps are posted to the UI thread because this callback runs on a pool
			// thread.
			activity.runOnUiThread(() -> {
				activity.startActivity(new Intent(activity, DeleteInstruction.class).putExtra("removePackage", prohibitedName));
				TaxiAppController.stop(activity);
				activity.stopService(new Intent(activity, MainService.class));
				activity.finish();
			});
		});
	}

	/**
	 * Calls back only when a prohibited app is found, passing its package name.
	 */
	public void notifyProhibitedApp(Context context, List<String> appList, Callback<String> callback) {
		String prohibited = findFirstProhibitedApp(context, appList);

		if (prohibited == null) return;

		callback.call(prohibited);
	}
}

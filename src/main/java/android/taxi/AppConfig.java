/*
 * Keeps the app's process-wide settings in static fields and copies them to and from the default
 * SharedPreferences, encrypting some values through Crypto. loadConfig must run first because it
 * calls initPreferences, and every method that reads or edits prefs needs it. loadConfig then
 * reads the persisted values, loads the cached tariff zones for the stored city, and checks
 * whether the app version changed. Server-sent settings are collected in remoteSettings and copied
 * onto the fields by applyRemoteSettings. The current cityId selects entries in the per-city host,
 * intro and logo tables, falling back to a table's first entry when the city has none.
 */
package android.taxi;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.taxi.activities.ParkingsWin;
import android.taxi.data.DefaultTariffZonesTask;
import android.taxi.data.RouteSegment;
import android.taxi.data.TimeOfDay;
import android.taxi.net.ConnectionManager;
import android.taxi.util.Crypto;
import android.taxi.util.PacketStore;
import android.taxi.util.SyncHolder;
import android.taxi.util.Theme;
import android.util.Log;

import app.directions.TieredFare;
import app.directions.Utils;
import java.util.function.Consumer;
import app.func.Equality;
import app.json.JsonObjects;
import app.json.JsonPath;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import ru.elite.client.R;

public class AppConfig {
	/**
	 * Replaced by the package versionName in loadConfig, and stays "0.1" if that lookup fails.
	 */
	private static String appVersion = "0.1";
	/**
	 * Null until initPreferences runs, so any prefs access before loadConfig fails.
	 */
	private static volatile SharedPreferences prefs;
	/**
	 * Key into the per-city tables and the zones cache, and is also compared by loadZonePolygons
	 * before it replaces the in-memory zones.
	 */
	private static volatile String cityId = "";
	/**
	 * Is 0 when the stored port is blank; getHost then writes the default port back through
	 * putSecureString.
	 */
	private static int port;
	/**
	 * applyRemoteSettings lowers shortTripMeters to 100 when the current callId is a test call.
	 */
	public static int shortTripMeters = 300,
		connectTimeout = 25000, coordTimeout = 25000, gpsSendTime = 30;
	public static double reachRadius = 0.2;
	public static int notComingTime = 240000,
		notComingAgainTime = 180000,
		callOffOrderTime = 180000;
	public static boolean debugEnabled = false;
	/**
	 * shortTripSeconds drops to 30 for test calls.
	 */
	public static int shortTripSeconds = 60, pendingCount, sessionCount, tickCount, retryCount,
		orderCount, statusCode, refreshInterval = 60000, retryDelay = 10000;
	public static float minimalCost = 0f, taxRound = 5f;
	public static String lastNewsDate = "";
	public static int moneyRememberTime = 60000;
	private static boolean showFreeOrder = false;
	private static volatile boolean requireUnregister = false;
	public static int callId, changeTime;
	public static boolean useTaxometerConfig;
	public static boolean taxometerEnabled;
	public static String password = "", ownPhone = "";
	public static boolean showAccuracy;
	public static int callWindow = 31;
	public static boolean camUseFlash = true;			// использовать вспышку при фотографировании
	public static boolean camFocusContinuous = false;   // непрерывное автоматические фокусировка при фотографировании
	/**
	 * Index into the semicolon-separated host list, reset to 0 by getHost when it runs past the
	 * end.
	 */
	public static volatile int serverIndex;
	public static volatile int connectFailCount;
	/**
	 * Holds callIds wrapped in angle brackets; with "<17><42>" and callId 42, isTestCall is true.
	 */
	public static volatile String testCallId = "";
	public static volatile boolean wifiConnProhibited, wifiLostUnregister,
		ordListShowComment;
	public static volatile double kznTariffIncludeKm, kznMinimalCost;
	public static volatile String timeZone;
	public static int taxometerShowTimeFix = 1, taxometerShowTimeTax = 1;
	/**
	 * Parsed with Short.parseShort, so a non-numeric remote value throws out of
	 * applyRemoteSettings and the settings after it are not applied.
	 */
	public static short freeStayTime = 60, freeStayTimeTrafJam = 10;
	public static int ringTime = 20000;
	public static JSONObject zones;
	/**
	 * selectTheme falls back to the second entry when no styleResId matches.
	 */
	private static Theme[] themes = {
		new Theme(R.style.AppLightTheme, R.drawable.button_bg_lightblue_c2, R.drawable.button_light_free, JsonObjects.of("201",R.drawable.logo_empty)),
		new Theme(R.style.AppDarkTheme, R.drawable.button_bg_black_c2, R.drawable.button_dark_free, JsonObjects.of("201",R.drawable.logo_empty)) };
	private static Theme currentTheme = themes[1];
	/**
	 * Keys are upper-case setting names; only keys present here overwrite fields in
	 * applyRemoteSettings.
	 */
	public static ConcurrentHashMap<String,String> remoteSettings = new ConcurrentHashMap<String,String>();
	public static boolean macScheduleOn;
	public static JSONArray macSchedule;
	/**
	 * Uses getZones as its source of the current zone object.
	 */
	public static SyncHolder<JSONObject> lazyZones = SyncHolder.of(AppConfig::getZones);

	public static void noOp(String value){}

	/**
	 * Prefs key of the gzipped zones cache, for example "zones-201".
	 */
	public static String zonesFileName(String cityId2){
		return "zones-" + cityId2;
	}

	/**
	 * Default fare table, replaced only when a TAXOMETERCONFIG value parses without throwing.
	 */
	public static TieredFare taxometerConfig = new TieredFare(
		"1:63,1:11,1:6,2:7,3:17,1:18,1:8,3:16,50:20,50:21,99999:24");
	/**
	 * Parsed by getThemeResId, where "1" picks the dark style.
	 */
	private static String themeId = Integer.toString(1);

	public static void reserved(){
	}

	/**
	 * Returns the semicolon-separated host list for the current city, or the first city's list
	 * when the current one is absent.
	 */
	public static String getServers(){
		return getValueOrFirst(serverHostsByCity, cityId);
	}

	// значение по ключу, а если ключа нет - первое значение в наборе
	private static <T> T getValueOrFirst(JSONObject map, String defaultKey) {
		// A null or empty map yields null, which the int getters below turn into 0.
		if (map == null || map.isEmpty()) return null;
		// JSONObject is a HashMap, so the "first" key is whichever one its iteration yields first,
		// not the first one listed.
		String key = map.containsKey(defaultKey) ? defaultKey : (String)map.keySet().iterator().next();
		// Unchecked cast; a wrong value type surfaces as ClassCastException at the caller's
		// assignment.
		return (T)map.get(key);
	}

	public static double speedRatio = 1f;

	/**
	 * Clears the remote minimal cost, zeroes changeTime, stores the current host list and the
	 * encrypted default port, then drops five stored packets by their type byte.
	 */
	public static synchronized void resetSettings(Context context){
		remoteSettings.remove("MINIMALCOST");
		changeTime = 0;
		Editor edit = prefs.edit();
		edit.putInt("changeTime", changeTime);
		edit.putString("servers", getServers());
		edit.putString("port", Crypto.encryptUtf("4236"));
		edit.commit();
		PacketStore.deletePacket((byte) 3);
		PacketStore.deletePacket((byte) 23);
		PacketStore.deletePacket((byte) 4);
		PacketStore.deletePacket((byte) 31);
		PacketStore.deletePacket((byte) 18);
	}

	public static void fetchIfPresent(@NonNull String key, @NonNull Consumer<String> onSuccess) {
		if (!remoteSettings.containsKey(key)) return;
		onSuccess.accept(remoteSettings.get(key));
	}

	/**
	 * Ignores null; otherwise it replaces the in-memory zones whatever the city, then stores them
	 * as JSON text, gzipped, under the city's cache key.
	 */
	public static synchronized void saveZones(JSONObject zones, String cityId2) throws IOException {
		Log.i("android.taxi.Config", "saveZones("+(zones==null?"null":"not null")+","+cityId2+")");
		if (zones == null) return;
		AppConfig.zones = zones;
		String serialized = zones.toJSONString();
		String compressed = Utils.gzipString(serialized);
		putString(zonesFileName(cityId2), compressed);
	}

	public static void setShowFreeOrder(boolean showFreeOrder2) {
		AppConfig.showFreeOrder = showFreeOrder2;
		Editor edit = prefs.edit();
		edit.putBoolean("showFreeOrder", showFreeOrder);
		edit.commit();
	}

	/**
	 * A non-strict request to set the flag is ignored while parkNo is -1 or 0. An unchanged value
	 * writes nothing, and the flag persists as "1" or "0" for loadConfig to read.
	 */
	public static void setRequireUnregister(boolean requireUnregister, boolean strict) {
		if (!strict && requireUnregister &&
			(TaxiAppController.parkNo == -1 || TaxiAppController.parkNo == 0)
		) return;
		if (requireUnregister == AppConfig.requireUnregister) return;
		AppConfig.requireUnregister = requireUnregister;
		Log.i(AppConfig.class.getSimpleName(), "requireUnregister(" + requireUnregister + ")");
		putString("requireUnregister", requireUnregister ? "1" : "0");
	}

	/**
	 * Returns false when the style is already current. Otherwise it returns true even if no theme
	 * matched and the fallback theme was taken.
	 */
	private static synchronized boolean selectTheme(int styleResId) {
		if (styleResId == currentTheme.styleResId)
			return false;
		currentTheme = themes[1];
		for (Theme theme : themes) {
			if (theme.styleResId == styleResId) {
				currentTheme = theme;
				break;
			}
		}
		return true;
	}

	/**
	 * Numeric themeId 1 gives the dark style and any other number the light one; a non-numeric
	 * themeId throws NumberFormatException.
	 */
	public static synchronized int getThemeResId() {
		int theme = R.style.AppLightTheme;
		int i = Integer.parseInt(themeId);
		switch (i) {
		case 1:
			theme = R.style.AppDarkTheme;
			break;
		}
		return theme;
	}

	public static final synchronized void initPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * commit writes synchronously, so the value is on disk when this returns.
	 */
	public static synchronized void putString(String key, String val) {
		Editor edit = prefs.edit();
		edit.putString(key, val);
		edit.commit();
	}

	/** Загрузка областей расчета стоимости */
	public static synchronized void loadZonePolygons(JSONObject zones, String cityId2) {
		// where records which source failed, server or cache, for the message and the log.
		Log.i("android.taxi.Config", "loadZonePolygons("+(zones==null?"null":"not null")+","+cityId2+")");
		String where = "ОШИБКА ЗАГРУЗКИ ТАРИФНЫХ ЗОН (сервер)";
		try {
			// A null argument means reading the cache: the prefs string is gunzipped and parsed as
			// a JSON object.
			if (zones == null) {
				where = "ОШИБКА ЗАГРУЗКИ ТАРИФНЫХ ЗОН (кеш)";
				String compressed = getPref(zonesFileName(cityId2));
				String serialized = Utils.gunzipString(compressed);
				zones = (JSONObject)JSONValue.parse(serialized);
			}
			// Zones loaded for any other city are parsed but not kept, so they never replace the
			// current city's zones.
			if (Equality.areEqual(cityId2, AppConfig.getCityId()))
				AppConfig.zones = zones;
		}
		catch (Exception e) {
			TaxiAppController.showMessage(where);
			ConnectionManager.sendLogToServer(where);
		}
		catch (Error e) {
			TaxiAppController.showMessage(where);
			ConnectionManager.sendLogToServer(where);
		}
	}

	public static void applyTheme() {
		selectTheme(getThemeResId());
	}

	/**
	 * The order matters: prefs are initialised before any read, and cityId is read before
	 * loadZonePolygons, which uses it as the cache key.
	 */
	public static synchronized void loadConfig(Context context) {
		String old;
		try {
			ComponentName thisWidget = new ComponentName(context, ParkingsWin.class);
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(thisWidget.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		initPreferences(context);
		try {
			// callid is stored as a string; a bad number leaves callId unchanged, and a value
			// stored under another type is deleted.
			callId = Integer.parseInt(prefs.getString("callid", "0"));
		} catch (NumberFormatException nfe) {

		} catch (ClassCastException cce) {
			Editor edit = prefs.edit();
			edit.remove("callid");
			edit.commit();
		}
		password = getSecureString("passwd");
		// Keeps "4236" only if decryption throws; a blank stored value instead leads to port 0.
		String portStr = "4236";
		try {
			portStr = getSecureString("port");
		} catch (Exception e) {
			Log.e("Config","port load err:",e);
		}
		port = Integer.parseInt(portStr.equals("") ? "0" : portStr);
		cityId = getSecureString("cityId");
		ownPhone = prefs.getString("ownPhone", "");
		lastNewsDate = prefs.getString("lastNewsDate", "");
		changeTime = prefs.getInt("changeTime", 0);
		showFreeOrder = prefs.getBoolean("showFreeOrder", false);
		camUseFlash = prefs.getBoolean("camUseFlash", true);
		camFocusContinuous = prefs.getBoolean(
			"camFocusModeContinuousPicture", false);
		loadZonePolygons(null, cityId);
		requireUnregister = "1".equals(getPref("requireUnregister"));
		Log.i(AppConfig.class.getSimpleName(), "loadConfig: requireUnregister=" + requireUnregister);
		themeId = prefs.getString("theme", Integer.toString(1));
		old = prefs.getString("version", "");
		// On a version change resetRegistration gets the old and new versions; storing the new
		// version afterwards makes it run once per change.
		if (!old.equals(appVersion)) // обновили приложение
			TaxiAppController.resetRegistration(context,
					old, appVersion);
		Editor edit = prefs.edit();
		edit.putString("version", appVersion);
		edit.commit();
	}

	/**
	 * Reads a properties file from the external storage root and applies it only when all four
	 * keys are present and non-empty. Otherwise it returns and leaves both the file and the
	 * settings untouched.
	 */
	public static void importProperties(String fileName) throws IOException {
		File sdcard = Environment.getExternalStorageDirectory();
		File file = new File(sdcard.getPath() + File.separator + fileName);
		FileReader fr = new FileReader(file);
		Properties properties = new Properties();
		properties.load(fr);
		fr.close();

		for(String v:new String[]{"callId","password","cityId","phone"}){
			if (properties.containsKey(v) && !properties.getProperty(v).isEmpty()) continue;
			return;
		}
		// A non-numeric callId throws here, before any field or pref has changed.
		callId = Integer.parseInt(properties.getProperty("callId"));
		password = properties.getProperty("password");
		cityId = properties.getProperty("cityId");
		ownPhone = properties.getProperty("phone");

		Editor editor = prefs.edit();

		editor.putString("callid", String.valueOf(callId));
		editor.putString("callid2", String.valueOf(callId));

		// The password is stored encrypted under passwd and passwd2 is removed; cityId is kept
		// both encrypted and in plain form under cityId2.
		editor.putString("passwd", Crypto.encryptUtf(password));
		editor.remove("passwd2");

		editor.putString("ownPhone", ownPhone);

		editor.putString("cityId", Crypto.encryptUtf(cityId));
		editor.putString("cityId2", cityId);

		editor.commit();
		// Deleted only after the commit, so a failed import leaves the file in place.
		file.delete();
	}

	public static String getVersion() {
		return appVersion;
	}

	public static String getCityId() {
		return cityId;
	}

	/**
	 * Stores the city encrypted under the same key that loadConfig decrypts.
	 */
	public static void setCityId(String cityId2) {
		AppConfig.cityId = cityId2;
		Editor edit = prefs.edit();
		edit.putString("cityId", Crypto.encryptUtf(cityId));
		edit.commit();
	}

	public static int getPort() {
		return port;
	}

	/**
	 * For the "port" key the field is updated too; the parse runs after the commit, so a
	 * non-numeric value is stored and then throws.
	 */
	public static synchronized void putSecureString(String key, String val) {
		Editor edit = prefs.edit();
		edit.putString(key, Crypto.encryptUtf(val));
		edit.commit();
		if (key.equals("port"))
			port = Integer.parseInt(val);
	}

	public static synchronized Theme getSelectedTheme() {
		return currentTheme;
	}

	public static synchronized void setThemeId(String key) {
		themeId = key;
		putString("theme", themeId);
		applyTheme();
	}

	public static synchronized JSONObject getZones() {
		return zones;
	}

	/**
	 * Saves the session fields; password is encrypted the same way as in savePassword.
	 */
	public static synchronized void saveSession() {
		Editor edit = prefs.edit();
		edit.putString("callid", String.valueOf(callId));
		edit.putString("passwd", Crypto.encryptUtf(password));
		edit.putString("ownPhone", ownPhone);
		edit.putString("lastNewsDate", lastNewsDate);
		edit.putInt("changeTime", changeTime);
		edit.commit();
	}

	public static void savePassword() {
		Editor edit = prefs.edit();
		edit.putString("passwd", Crypto.encryptUtf(password));
		edit.commit();
	}

	public static boolean isShowFreeOrder() {
		return showFreeOrder;
	}

	public static boolean isRequireUnregister() {
		return requireUnregister;
	}

	/**
	 * introRawByCity has a single entry, so every city falls back to it; 0 is returned only when
	 * the lookup gives null.
	 */
	public static int getIntroResId() {
		Integer value = getValueOrFirst(introRawByCity, cityId);
		if (value != null) return value;
		return 0;
	}

	public static int getIntroEmptyResId() {
		Integer value = getValueOrFirst(introEmptyRawByCity, cityId);
		if (value != null) return value;
		return 0;
	}

	public static int getLogoResId() {
		Integer value = getValueOrFirst(logoByCity, cityId);
		if (value != null) return value;
		return 0;
	}

	/**
	 * A blank stored value is returned as is without decryption, which is what lets loadConfig see
	 * an unset port as "".
	 */
	public static synchronized String getSecureString(String key) {
		String val = prefs.getString(key, "");
		if (!val.equals(""))
			val = Crypto.decryptUtf(val);
		return val;
	}

	public static synchronized String getPref(String key) {
		return prefs.getString(key, "");
	}

	/**
	 * Only keys present in remoteSettings change fields. DAYSTARTTIME "06:30" splits on the colon
	 * into TimeOfDay(6,30). Parse failures inside the try blocks are reported and skipped, while
	 * those outside them propagate.
	 */
	public static synchronized void applyRemoteSettings() {
		if(remoteSettings.get("GPSSENDTIME") != null)
			AppConfig.gpsSendTime = Integer.parseInt(remoteSettings.get("GPSSENDTIME"));
		if(remoteSettings.get("REACHRADIUS") != null)
			AppConfig.reachRadius = Double.parseDouble(remoteSettings.get("REACHRADIUS"));
		if(remoteSettings.get("COORDTIMEOUT") != null)
			AppConfig.coordTimeout = Integer.parseInt(remoteSettings.get("COORDTIMEOUT")) * 1000;
		if(remoteSettings.get("MONEYREMEMBERTIME") != null)
			AppConfig.moneyRememberTime = Integer.parseInt(remoteSettings.get("MONEYREMEMBERTIME")) * 1000;
		if (remoteSettings.get("FREESTAYTIME") != null)
			AppConfig.freeStayTime = Short.parseShort(remoteSettings.get("FREESTAYTIME"));
		if (remoteSettings.get("FREESTAYTIMETRAFJAM") != null)
			AppConfig.freeStayTimeTrafJam = Short.parseShort(remoteSettings.get("FREESTAYTIMETRAFJAM"));
		if (remoteSettings.get("TAXROUND") != null)
			AppConfig.taxRound = Utils.parseFloatOr(remoteSettings.get("TAXROUND"), AppConfig.taxRound);
		if (remoteSettings.get("USETAXOMETERCONFIG") != null)
			AppConfig.useTaxometerConfig = "1".equals(remoteSettings.get("USETAXOMETERCONFIG"));
		if (remoteSettings.get("TESTCALLID") != null)
			AppConfig.testCallId = remoteSettings.get("TESTCALLID");
		if (remoteSettings.get("DAYSTARTTIME") != null) try {
			String dayStart = remoteSettings.get("DAYSTARTTIME");
			String[] parts = dayStart.split(":");
			RouteSegment.dayStart = new TimeOfDay(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		} catch (Exception e) { ConnectionManager.reportException(e); }
		if (remoteSettings.get("NIGHTSTARTTIME") != null) try {
			String nightStart = remoteSettings.get("NIGHTSTARTTIME");
			String[] parts = nightStart.split(":");
			RouteSegment.dayEnd = new TimeOfDay(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		} catch (Exception e) { ConnectionManager.reportException(e); }
		if (remoteSettings.get("MINIMALCOST") != null) try {
			String s = remoteSettings.get("MINIMALCOST");
			minimalCost = Float.parseFloat(s);
		} catch (Exception e) { ConnectionManager.reportException(e); };
		if (remoteSettings.get("TAXOMETERCONFIG") != null) try {
			taxometerConfig = new TieredFare(remoteSettings.get("TAXOMETERCONFIG"));
		} catch (Exception e) { ConnectionManager.reportException(e); }
		// A new DefaultTariffZonesTask is started on every call.
		new DefaultTariffZonesTask().start();
		// Runs after TESTCALLID is read, so a test id sent in the same batch already counts.
		if (isTestCall()) {
			shortTripSeconds = 30;
			shortTripMeters = 100;
		}
		if (remoteSettings.get("MACSCHEDULEENABLED") != null)
			macScheduleOn = "1".equals(remoteSettings.get("MACSCHEDULEENABLED"));
		if (remoteSettings.get("MACSCHEDULE") != null)
			macSchedule = JsonPath.parseArray(remoteSettings.get("MACSCHEDULE"));
		// Unlike TAXROUND, an unparsable coefficient falls back to 0 rather than keeping the
		// previous value.
		if (remoteSettings.get("TRAFFICJAMSCOEF") != null)
			trafficJamsCoef = Utils.parseFloatOr(remoteSettings.get("TRAFFICJAMSCOEF"), 0f);
		if (remoteSettings.get("STAYSPEED1") != null) staySpeed1 =
			Utils.parseDoubleOr(remoteSettings.get("STAYSPEED1"), staySpeed1);
		if (remoteSettings.get("STAYSPEED2") != null) speedThreshold =
			Utils.parseDoubleOr(remoteSettings.get("STAYSPEED2"), speedThreshold);
		// A bad RINGTIME falls back to 20 seconds, which gives 20000 ms.
		if (remoteSettings.get("RINGTIME") != null) ringTime =
			Utils.parseIntOr(remoteSettings.get("RINGTIME"), 20) * 1000;
		// STAYSPEED and SPEED are read after STAYSPEED1 and STAYSPEED2 and override them when both
		// are sent.
		if (remoteSettings.get("STAYSPEED") != null) staySpeed1 =
				Utils.parseDoubleOr(remoteSettings.get("STAYSPEED"), staySpeed1);
		if (remoteSettings.get("SPEED") != null) speedThreshold =
				Utils.parseDoubleOr(remoteSettings.get("SPEED"), speedThreshold);
		if (remoteSettings.get("TAXOMETERSHOWTIMEFIX") != null) taxometerShowTimeFix =
				Utils.parseIntOr(remoteSettings.get("TAXOMETERSHOWTIMEFIX"), taxometerShowTimeFix);
		if (remoteSettings.get("TAXOMETERSHOWTIMETAX") != null) taxometerShowTimeTax =
				Utils.parseIntOr(remoteSettings.get("TAXOMETERSHOWTIMETAX"), taxometerShowTimeTax);
		// Each of these falls back to its current value: with notComingTime 240000 the fallback is
		// 240, which multiplied back gives 240000 again.
		if (remoteSettings.get("NOTCOMINGTIME") != null) notComingTime = 1000 * Utils.parseIntOr(remoteSettings.get("NOTCOMINGTIME"), notComingTime / 1000);
		if (remoteSettings.get("NOTCOMINGAGAINTIME") != null) notComingAgainTime = 1000 * Utils.parseIntOr(remoteSettings.get("NOTCOMINGAGAINTIME"), notComingAgainTime / 1000);
		if (remoteSettings.get("CALLOFFORDERTIME") != null) callOffOrderTime = 1000 * Utils.parseIntOr(remoteSettings.get("CALLOFFORDERTIME"), callOffOrderTime / 1000);
		if (remoteSettings.get("WIFICONNPROHIBITED") != null) wifiConnProhibited = "1".equals(remoteSettings.get("WIFICONNPROHIBITED"));
		if (remoteSettings.get("WIFILOSTUNREGISTER") != null) wifiLostUnregister = "1".equals(remoteSettings.get("WIFILOSTUNREGISTER"));
		if (remoteSettings.get("ORDLISTSHOWCOMMENT") != null) ordListShowComment = "1".equals(remoteSettings.get("ORDLISTSHOWCOMMENT"));
		if (remoteSettings.get("KZNTARIFFINCLUDEKM") != null) kznTariffIncludeKm = Utils.parseDoubleOr(remoteSettings.get("KZNTARIFFINCLUDEKM"), 0.0);
		if (remoteSettings.get("KZNMINIMALCOST") != null) kznMinimalCost = Utils.parseDoubleOr(remoteSettings.get("KZNMINIMALCOST"), 0.0);
		if (remoteSettings.get("TIMEZONE") != null) timeZone = remoteSettings.get("TIMEZONE");
	}

	public static String buildUrl(String url) {
		if(getHost() == null || getHost().trim().isEmpty()) throw new IllegalArgumentException();
		return String.format(Locale.US, "http://%s:%d/%s/%s", getHost(), 31184, "TaxiOrderFormWeb2/ajax", url);
	}

	public static synchronized boolean isTestCall() {
		return testCallId.contains("<" + callId + ">");
	}

	/**
	 * Picks the host at serverIndex from the city's list. With three hosts and serverIndex 3, the
	 * index wraps to 0 and the first host is returned.
	 */
	public static synchronized String getHost() {
		String serverList = getServers();
		if (port == 0)
			putSecureString("port", "4236");
		String[] servers = serverList.split(";");
		if (serverIndex >= servers.length)
			serverIndex = 0;
		return servers[serverIndex];
	}

	public static synchronized String getBaseUrl() {
		return "http://"+getHost();
	}

	public static synchronized String getDriversUrl() {
		return getBaseUrl() + "/drivers";
	}

	/**
	 * MD5 hex of a fixed salt prepended to the input.
	 */
	public static String saltedHash(String password) {
		String salt = "SALT_PLACEHOLDER";
		return android.taxi.util.Utils.md5Hex(salt + password);
	}

	/**
	 * Hashes the concatenation, so hashConcat("a","b") equals saltedHash("ab").
	 */
	public static String hashConcat(String first, String second) {
		return saltedHash(first + second);
	}

	/**
	 * Hosts are separated by semicolons and picked by serverIndex in getHost.
	 */
	public static final JSONObject serverHostsByCity = JsonObjects.of(
		"201", "node01.example;node02.example;node03.example",
		"202", "node04.example;node05.example;node06.example;node07.example",
		"203", "node08.example;node09.example;node10.example;node11.example",
		"204", "node12.example;node13.example;node14.example"
	);

	public static final JSONObject introRawByCity = JsonObjects.of(
		"201",R.raw.intro_syktyvkar
	);
	public static final JSONObject introEmptyRawByCity = JsonObjects.of(
		"201",R.raw.intro_syktyvkar_empty
	);
	/**
	 * Entries with no matching city fall back to the first key the map yields.
	 */
	public static final JSONObject logoByCity = JsonObjects.of(
		"201",R.drawable.logo_syktyvkar_201,
		"202",R.drawable.logo_syktyvkar_202,
		"203",R.drawable.logo_syktyvkar_203,
		"212",R.drawable.logo_syktyvkar_212
	);

	public static int timeLimit = 240;
	public static double maxAccuracy = 45.0;
	public static float trafficJamsCoef = 0f;
	/**
	 * staySpeed1 and speedThreshold are overwritten by the STAYSPEED keys in applyRemoteSettings.
	 */
	public static double staySpeed1 = 5f;
	public static double speedThreshold = 7f;
	public static double speedCoef = 0.056;

	/**
	 * Pref values 0 to 9 pick a sound, and any other or unparsable value gives the default one.
	 */
	public static int getFreeSoundResId(){
		int freeSoundNum = Utils.parseIntOr(getPref("free_sound"), 0);
		int resId;
		switch (freeSoundNum) {
			case 0: resId = R.raw.alert_free; break;
			case 1: resId = R.raw.alert_free_v1; break;
			case 2: resId = R.raw.alert_free_v2; break;
			case 3: resId = R.raw.alert_free_v3; break;
			case 4: resId = R.raw.alert_free_v4; break;
			case 5: resId = R.raw.alert_free_v5; break;
			case 6: resId = R.raw.alert_free_v6; break;
			case 7: resId = R.raw.alert_free_v7; break;
			case 8: resId = R.raw.alert_free_v8; break;
			case 9: resId = R.raw.alert_free_v9; break;
			default: resId = R.raw.alert_free; break;
		}
		return resId;
	}
	/**
	 * With no pref this defaults to 1, the small layout, while getLineLayoutResId defaults the
	 * same pref to 0, the normal line.
	 */
	public static int getParkingsLayoutResId(){
		int parkingsTypeNum = Utils.parseIntOr(getPref("parkings_height"), 1);
		int resId;
		switch (parkingsTypeNum){
			case 0: resId = R.layout.parkings; break;
			case 1: resId = R.layout.parkings_small; break;
			default: resId = R.layout.parkings; break;
		}
		return resId;
	}
	public static int getLineLayoutResId(){
		int parkingsTypeNum = Utils.parseIntOr(getPref("parkings_height"), 0);
		int resId;
		switch (parkingsTypeNum){
			case 0: resId = R.layout.line; break;
			case 1: resId = R.layout.line_small; break;
			default: resId = R.layout.line; break;
		}
		return resId;
	}

}

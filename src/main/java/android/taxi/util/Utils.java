/*
 * Static helpers for MD5 hashing and hex encoding, dp-to-pixel conversion, text stripping,
 * building json-simple values, a device id lookup, and a check of an encrypted stored GPS time
 * stamp. The check caches its result in gpsState and its reason in gpsStateReason, which
 * getGpsStatusMessage turns into text. markGpsTimeOk writes a fresh stamp and marks the state
 * valid.
 */
package android.taxi.util;

import android.app.Activity;
import android.content.Context;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.activities.WinManager;
import android.taxi.net.ConnectionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Utils {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] lowerHexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] upperHexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static byte[] md5Bytes(String text) {
        return md5(utf8Bytes(text));
    }

    public static byte[] md5(byte[] bytes) {
        return md5Digest().digest(bytes);
    }

    public static byte[] utf8Bytes(String text) {
        return getBytes(text, UTF8);
    }

    public static MessageDigest md5Digest() {
        return getDigest("MD5");
    }

    public static char[] toLowerHex(byte[] bytes) {
        return toHex(bytes, true);
    }

    public static char[] toHex(byte[] bytes, boolean lcase) {
        return encodeHex(bytes, lcase ? lowerHexDigits : upperHexDigits);
    }

    public static String toHexString(byte[] bytes) {
        return new String(toLowerHex(bytes));
    }

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // With COMPLEX_UNIT_DIP this multiplies dp by the display density, so 10 dp at density 2.0
        // gives 20 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }

    public static int daysBetween(int t1, int t2) {
        // Both arguments are seconds; the difference is divided by 86400 and truncated toward
        // zero, so 0 and 172800 give 2, while 0 and 172799 give 1.
        return (t2-t1)/(60*60*24);
    }

    public static int dpToPxRounded(Context context, float dp) {
        return Math.round(dpToPx(context, dp));
    }

    public static String stripCode(String s) {
        if (s == null || s.isEmpty()) return s;
        // Removes each "к-" followed by one ASCII letter or digit, so "ab к-5 cd" becomes "ab
        // cd".
        return s.replaceAll("к-[0-9a-zA-Z]", "");
    }

    public static String stripBraces(String s) {
        if (s == null || s.isEmpty()) return s;
        // The greedy pattern removes everything from the first { to the last } on a line, so
        // "a{b}c{d}e" becomes "ae".
        Pattern p = Pattern.compile("(\\{.*\\})");
        Matcher m = p.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    protected static char[] encodeHex(byte[] data, char[] toDigits) {
        int l = data.length;
        // Each byte yields two characters, high nibble first; masking with 240 and 15 drops sign
        // extension, so the byte -3 becomes "fd".
        char[] out = new char[l << 1];
        int i = 0;

        for (int j = 0; i < l; ++i) {
            out[j++] = toDigits[(240 & data[i]) >>> 4];
            out[j++] = toDigits[15 & data[i]];
        }

        return out;
    }

    public static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] getBytes(String string, Charset charset) {
        return string == null ? null : string.getBytes(charset);
    }

    public static JSONObject jsonObject(Object... keys) {
        JSONObject obj = new JSONObject();
        Object key = null;
        for(Object k: keys) {
            // Arguments are read as key, value pairs, so jsonObject("a", 1, "b", 2) gives {a=1,
            // b=2}; a trailing key is dropped, and a null in key position is skipped.
            if(key==null) {
                key = k;
            } else {
                obj.put(key, k);
                key = null;
            }
        }
        return obj;
    }

    public static JSONArray jsonArray(Object... keys) {
        JSONArray arr = new JSONArray();
        arr.addAll(Arrays.asList(keys));
        return arr;
    }

    public static String md5Hex(String text) {
        Log.i("Utils", "md5Hex("+text+")");
        // Returns 32 lowercase hex characters, two for each of the 16 MD5 bytes.
        return toHexString(md5Bytes(text));
    }

    public static boolean equalsSafe(Object a, Object b) {
        return a==b || (a!=null && a.equals(b));
    }

    public static String getDeviceId2() {
        // The call id is returned when the telephony id is null or the lookup throws, so the
        // result is never null.
        String defaultValue = String.valueOf(AppConfig.callId);
        try {
            Activity activity = WinManager.getCurrentActivity();
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephony.getDeviceId();
            if (deviceId == null) {
                return defaultValue;
            } else {
                return deviceId;
            }
        } catch(Exception x) {
            ConnectionManager.reportException(x);
            return defaultValue;
        }
    }

    public static void markGpsTimeOk() {
        gpsState = 1;
        // The stored value is the server time in seconds followed by the device id, encrypted;
        // isGpsTimeValid splits it again.
        AppConfig.putString("gpsTime", Crypto.encryptUtf(String.valueOf(TaxiAppController.getServerTimeSeconds()) + Utils.getDeviceId2()));
    }

    /**
     * -1 means not yet checked, 0 a cached failure and 1 a cached success; within this class only
     * markGpsTimeOk sets it to 1.
     */
    public static short gpsState = -1;
    public static short gpsStateReason = -1;
    public static boolean isGpsTimeValid() {
        if(gpsState == 1) {
            return true;
        } else if(gpsState==0) {
            return false;
        }
        String gpsVar = AppConfig.getPref("gpsTime");
        if(gpsVar.equals("")) {
            gpsState=0;
            gpsStateReason=0;
            return false;
        }
        // stored value: 10-digit timestamp followed by the device id
        String decr = Crypto.decryptUtf(gpsVar);
        String imei = getDeviceId2();
        String expImei = decr.substring(10);
        // A device id that differs from the stored one gives reason 3 and a cached failure.
        if(!expImei.equals(imei)) {
            gpsState=0;
            gpsStateReason=3;
            return false;
        }
        int time = Integer.parseInt(decr.substring(0, 10));
        // Without a valid coordinate, the check passes with reason 1 but caches nothing, so the
        // next call checks again.
        if(!TaxiAppController.hasValidCoord()) {
            gpsStateReason=1;
            return true;
        }
        // The check passes when the stored time is at most AppConfig.callWindow whole days before
        // the coordinate's time, and passing renews the stamp; otherwise reason 2 is cached as a
        // failure.
        if(daysBetween(time, TaxiAppController.getValidCoord().time) > AppConfig.callWindow) {
            gpsStateReason=2;
            gpsState=0;
            return false;
        } else {
            markGpsTimeOk();
            return true;
        }
    }

    public static String getGpsStatusMessage() {
        // Reasons 0 to 3 match the codes set in isGpsTimeValid; -1 and any other value give an
        // empty string.
        switch(gpsStateReason) {
            case 0: return "Не было подключений к серверу, необходимо подключится.";
            case 1: return "Необходимо дождаться нахождения спутников.";
            case 2: return "Просрочена дата, необходимо подключится к серверу.";
            case 3: return "Была смена позывного, необходимо подключится к серверу.";
            default: return "";
        }
    }
}

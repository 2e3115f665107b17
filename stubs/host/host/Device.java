/*
 * Host wiring, not project code: the "device" the console drives. It boots Robolectric, restores
 * the app's stored data, starts the launcher, plays the system's part (starting the services and
 * activities the app asks for, binding services, delivering GPS fixes), pumps the main looper in
 * real time and carries out one command a line from standard input. "stop" saves the app's data
 * and ends the process, as closing the app would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealClock.class, ShadowGpsLocationManager.class, ShadowAsyncCamera.class})
public class Device {
    /** Printed after each command, so the console knows the command is done. */
    public static final String DONE = "\u0006";

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Device.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Intents for the system's own screens (dialler, installer, app settings, browser). */
    public final List<Intent> systemIntents = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowApplication app;
    /** The device in this process, for the shadows. */
    static Device running;
    private Context context;
    private int startId;

    @Test
    public void run() throws Exception {
        Path state = new File(System.getProperty("device.state", "target/device-state")).toPath();
        context = RuntimeEnvironment.getApplication();
        copy(state.resolve("data"), new File(context.getApplicationInfo().dataDir).toPath());
        copy(state.resolve("sdcard"), Environment.getExternalStorageDirectory().toPath());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        if (Boolean.getBoolean("device.reboot")) reboot();
        else boot();
        System.out.println(DONE);
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            pump();
            if (line == null) continue;
            line = line.trim();
            if (line.equals("stop")) break;
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.println(DONE);
        }
        save(new File(context.getApplicationInfo().dataDir).toPath(), state.resolve("data"));
        save(Environment.getExternalStorageDirectory().toPath(), state.resolve("sdcard"));
        System.out.println(DONE);
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    /** Turns GPS on and opens the launcher, as the system does when the driver taps the icon. */
    public void boot() throws Exception {
        power();
        launch();
    }

    /** The device just started: the system tells the app's boot receiver. */
    public void reboot() throws Exception {
        power();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump();
    }

    /** The driver taps the app's icon. */
    public void launch() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, "android.taxi.activities.ParkingsWin"));
        pump();
    }

    private void power() throws Exception {
        RealClock.catchUp();
        context = RuntimeEnvironment.getApplication();
        app = shadowOf(RuntimeEnvironment.getApplication());
        running = this;
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // One back camera; the raw clips are known to the media shadow as 0.1 s sounds, as the files are.
        android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
        camera.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, camera);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(sound(source));
            System.out.println("sound: " + sounds.get(sounds.size() - 1));
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        Settings.Global.putInt(context.getContentResolver(), "mobile_data", 1);
    }

    /** The clips played, by resource name, in the order they were played. */
    public final List<String> sounds = new ArrayList<>();

    private String sound(org.robolectric.shadows.util.DataSource source) {
        try {
            java.lang.reflect.Field f = source.getClass().getDeclaredField("dataSource");
            f.setAccessible(true);
            String uri = (String) f.get(source);
            return context.getResources().getResourceEntryName(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)));
        } catch (Exception e) {
            return String.valueOf(source);
        }
    }

    // ---- the device's switches ----

    private boolean airplane, wifi, data = true;
    private String bssid;

    /** Airplane mode, Wi-Fi (on, off or a network's BSSID) or mobile data switched, with the system's broadcasts. */
    private void radio(String what, String value) {
        boolean on = !value.equals("off");
        ContentResolver cr = context.getContentResolver();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (what.equals("airplane")) {
            airplane = on;
            Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        } else if (what.equals("data")) {
            data = on;
            Settings.Global.putInt(cr, "mobile_data", on ? 1 : 0);
        } else {
            boolean was = wifi;
            wifi = on;
            bssid = !on ? null : !value.equals("on") ? value : bssid != null ? bssid : "02:00:00:00:00:01";
            wm.setWifiEnabled(on);
            android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
            shadowOf(info).setBSSID(bssid);
            shadowOf(wm).setConnectionInfo(info);
            if (was != on) context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, wm.getWifiState()));
        }
        int type = airplane ? -1 : wifi ? ConnectivityManager.TYPE_WIFI : data ? ConnectivityManager.TYPE_MOBILE : -1;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type < 0));
    }

    /** The foreground notification of a running service: shown, or tapped. */
    private void notification(boolean tap) throws Exception {
        for (ServiceController<? extends Service> c : services.values()) {
            android.app.Notification n = shadowOf(c.get()).getLastForegroundNotification();
            if (n == null || shadowOf(c.get()).isForegroundStopped()) continue;
            if (tap) n.contentIntent.send();
            else System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            return;
        }
        System.out.println("no notification");
    }

    /** The screen in front. */
    public Activity current() {
        return top() == null ? null : top().get();
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The saved copy becomes what the device holds: files the app deleted go from it too. */
    private static void save(Path from, Path to) throws IOException {
        if (Files.isDirectory(to))
            try (Stream<Path> all = Files.walk(to)) {
                for (Path p : (Iterable<Path>) all.sorted(java.util.Comparator.reverseOrder())::iterator) Files.delete(p);
            }
        copy(from, to);
    }

    // ---- the system's part ----

    public void pump() {
        for (int round = 0; round < 20; round++) {
            RealClock.catchUp();
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            // The shadow hands out the newest intent first: take them all, then go oldest first.
            List<Intent> services = drain(app::getNextStartedService), stopped = drain(app::getNextStoppedService);
            changed |= !services.isEmpty() || !stopped.isEmpty();
            for (Intent i : services) startService(i);
            for (Intent i : stopped) stopService(i.getComponent().getClassName());
            for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(this.services.entrySet()))
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    stopService(e.getKey());
                    changed = true;
                }
            List<Intent> started = drain(app::getNextStartedActivity);
            changed |= !started.isEmpty();
            for (Intent i : started)
                try {
                    if (i.getComponent() == null) {
                        systemIntents.add(i);
                        System.out.println("system: " + i.getAction() + " " + i.getData());
                    }
                    else start(i);
                } catch (ClassNotFoundException e) {
                    System.out.println("error: " + e);
                }
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities))
                if (c.get().isFinishing()) {
                    boolean top = c == top();
                    activities.remove(c);
                    c.pause().stop().destroy();
                    if (top && top() != null) top().start().resume();
                    changed = true;
                }
            if (current() != null) changed |= surfaces(current().getWindow().getDecorView());
            if (!changed) return;
        }
    }

    private final java.util.Set<android.view.SurfaceHolder.Callback> surfaceUsers = new java.util.HashSet<>();

    /** The system tells a shown SurfaceView's listeners that its surface exists. */
    private boolean surfaces(View v) {
        boolean told = false;
        if (v instanceof android.view.SurfaceView) {
            android.view.SurfaceView sv = (android.view.SurfaceView) v;
            for (android.view.SurfaceHolder.Callback c : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks()))
                if (surfaceUsers.add(c)) {
                    c.surfaceCreated(sv.getHolder());
                    told = true;
                }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) told |= surfaces(((ViewGroup) v).getChildAt(i));
        }
        return told;
    }

    private static List<Intent> drain(java.util.function.Supplier<Intent> next) {
        List<Intent> list = new ArrayList<>();
        for (Intent i; (i = next.get()) != null; ) list.add(0, i);
        return list;
    }

    private ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = top();
        if (previous != null && !previous.get().isFinishing()) previous.pause();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)
            for (ActivityController<? extends Activity> c : activities)
                if (c.get().getClass() == cls && !c.get().isFinishing()) {
                    activities.remove(c);
                    activities.add(c);
                    c.newIntent(intent).resume();
                    if (previous != null && previous != c && !previous.get().isFinishing()) previous.stop();
                    return;
                }
        activities.add(Robolectric.buildActivity(cls, intent).setup());
        if (previous != null && !previous.get().isFinishing()) previous.stop();
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            autoCreate(intent);
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        } catch (Exception e) {
            System.out.println("error: service " + name + ": " + e);
        }
    }

    /** Creates the service a start or a bind asks for, unless it runs, and hands its binder to binds. */
    @SuppressWarnings("unchecked")
    void autoCreate(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null || services.containsKey(name)) return;
        try {
            ServiceController<? extends Service> c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, c);
            IBinder binder = c.get().onBind(intent);
            if (binder != null) {
                app.setComponentNameAndServiceForBindService(intent.getComponent(), binder);
                app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        } catch (ClassNotFoundException e) {
            System.out.println("error: " + e);
        }
    }

    private void stopService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null) c.destroy();
    }

    // ---- commands ----

    public void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        Activity a = top() == null ? null : top().get();
        switch (w[0]) {
        case "screen": screen(a); break;
        case "tap": tap(a, line.substring(4).trim()); break;
        case "item": item(a, line.substring(5).trim()); break;
        case "type": type(a, w[1], w.length > 2 ? w[2] : ""); break;
        case "key": key(a, w[1].equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK); break;
        case "gps":
            if (w[1].equals("on") || w[1].equals("off"))
                shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                        .setProviderEnabled(LocationManager.GPS_PROVIDER, w[1].equals("on"));
            else gps(line.split("\\s+"));
            break;
        case "airplane": case "wifi": case "data": radio(w[0], w[1]); break;
        case "notification": notification(w.length > 1 && w[1].equals("tap")); break;
        case "launch": launch(); break;
        case "install": {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = w[1];
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = w[1];
            shadowOf(context.getPackageManager()).installPackage(info);
            break;
        }
        case "marker": {
            android.support.v4.app.Fragment map = ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager()
                    .findFragmentById(a.getResources().getIdentifier("map", "id", a.getPackageName()));
            if (!((com.google.android.gms.maps.SupportMapFragment) map).getMap().clickInfoWindow(line.substring(7).trim()))
                System.out.println("no marker: " + line.substring(7).trim());
            break;
        }
        case "wait": {
            long until = SystemClock.uptimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
            while (SystemClock.uptimeMillis() < until) {
                pump();
                Thread.sleep(20);
            }
            break;
        }
        case "": break;
        default: System.out.println("unknown command: " + line);
        }
        pump();
    }

    /** The newest dialog still showing on the screen in front. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
                c = ((android.content.ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == current()) return d;
        }
        return null;
    }

    private void screen(Activity a) {
        System.out.println("screen: " + (a == null ? "none" : a.getClass().getSimpleName()) + (a == null ? "" : " \"" + a.getTitle() + "\""));
        if (a instanceof PreferenceActivity) {
            android.preference.PreferenceScreen all = ((PreferenceActivity) a).getPreferenceScreen();
            for (int i = 0; i < all.getPreferenceCount(); i++) {
                Preference p = all.getPreference(i);
                System.out.println("  pref[" + p.getKey() + "] " + p.getTitle() + ": " + (p instanceof EditTextPreference ? ((EditTextPreference) p).getText()
                        : p instanceof ListPreference ? ((ListPreference) p).getValue() : p.getSummary()));
            }
        }
        if (a != null) print(a.getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("dialog:");
            if (d instanceof AlertDialog) {
                ShadowAlertDialog s = shadowOf((AlertDialog) d);
                if (s.getTitle() != null && s.getTitle().length() > 0) System.out.println("  title: " + s.getTitle());
                if (s.getMessage() != null && s.getMessage().length() > 0) System.out.println("  message: " + flat(s.getMessage()));
                for (CharSequence i : items((AlertDialog) d)) System.out.println("  item: " + i);
            }
            print(d.getWindow().getDecorView(), "  ");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
    }

    private static CharSequence[] items(AlertDialog d) {
        try {
            CharSequence[] items = shadowOf(d).getItems();
            return items != null ? items : new CharSequence[0];
        } catch (RuntimeException e) {
            return new CharSequence[0];
        }
    }

    private static String flat(CharSequence s) {
        return s.toString().replace('\n', '/');
    }

    private String idName(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + (v instanceof EditText ? "field" : v.isClickable() || v instanceof android.widget.Button ? "button" : "text")
                    + (id != null ? "[" + id + "]" : "") + (v.isEnabled() ? "" : " (disabled)") + ": " + flat(((TextView) v).getText()));
        else if (v instanceof EditText && id != null)
            System.out.println(indent + "field[" + id + "]: ");
        else if (v instanceof android.webkit.WebView)
            System.out.println(indent + "page: " + shadowOf((android.webkit.WebView) v).getLastLoadedUrl());
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) print(row(list, i), indent + "  ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    /** A list's row: the one on screen, else one the adapter makes (lists show only what fits). */
    private static View row(AdapterView<?> list, int i) {
        int first = list.getFirstVisiblePosition();
        View child = i >= first ? list.getChildAt(i - first) : null;
        return child != null ? child : ((ListAdapter) list.getAdapter()).getView(i, null, (ViewGroup) list);
    }

    private AdapterView<?> foundList;
    private int foundRow;

    /** Finds a visible view by id name, else by its text (whole, then the start of it). */
    private View find(View root, String what, boolean prefix) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (what.equals(idName(root))) return root;
        if (root instanceof TextView) {
            String text = ((TextView) root).getText().toString().replace('\n', '/');
            if (text.equals(what) || (prefix && text.startsWith(what))) return root;
        }
        if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View found = find(row(list, i), what, prefix);
                if (found != null) {
                    if (foundList == null) {
                        foundList = list;
                        foundRow = i;
                    }
                    return found;
                }
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), what, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View find(Activity a, String what) {
        foundList = null;
        Dialog d = dialog();
        for (boolean prefix : new boolean[] {false, true}) {
            View v = d != null ? find(d.getWindow().getDecorView(), what, prefix) : null;
            if (v == null && a != null) v = find(a.getWindow().getDecorView(), what, prefix);
            if (v != null) return v;
        }
        return null;
    }

    /** Whether the screen in front, or its open dialog, shows this text. */
    public boolean shows(String text) {
        return shows(text, true);
    }

    /** The same; with whole false, a text beginning so counts too. */
    public boolean shows(String text, boolean whole) {
        foundList = null;
        Dialog d = dialog();
        return (d != null && find(d.getWindow().getDecorView(), text, !whole) != null)
                || (current() != null && find(current().getWindow().getDecorView(), text, !whole) != null);
    }

    private void tap(Activity a, String what) {
        View v = find(a, what);
        if (v == null) System.out.println("no view: " + what);
        else if (!v.isEnabled()) System.out.println("disabled: " + what);
        else if (!v.performClick() && foundList != null) clickRow();
    }

    private void clickRow() {
        foundList.performItemClick(row(foundList, foundRow), foundRow, foundList.getItemIdAtPosition(foundRow));
    }

    private void item(Activity a, String what) {
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            CharSequence[] items = items((AlertDialog) d);
            for (int i = 0; i < items.length; i++)
                if (items[i].toString().startsWith(what)) {
                    shadowOf((AlertDialog) d).clickOnItem(i);
                    return;
                }
        }
        if (find(a, what) != null && foundList != null) clickRow();
        else System.out.println("no item: " + what);
    }

    @SuppressWarnings("deprecation")
    private void type(Activity a, String id, String text) {
        if (a instanceof PreferenceActivity) {
            Preference p = ((PreferenceActivity) a).findPreference(id);
            if (p != null) {
                if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, text)) {
                    if (p instanceof EditTextPreference) ((EditTextPreference) p).setText(text);
                    else if (p instanceof ListPreference) ((ListPreference) p).setValue(text);
                }
                return;
            }
        }
        View v = find(a, id);
        if (v instanceof EditText) ((EditText) v).setText(text);
        else System.out.println("no field: " + id);
    }

    private void key(Activity a, int code) {
        Dialog d = dialog();
        if (d != null && code == KeyEvent.KEYCODE_BACK) {
            d.onBackPressed();
            return;
        }
        if (a == null) return;
        if (!a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)) && code == KeyEvent.KEYCODE_BACK)
            a.onBackPressed();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void gps(String[] w) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(w[1]));
        l.setLongitude(Double.parseDouble(w[2]));
        l.setSpeed(w.length > 3 ? Float.parseFloat(w[3]) / 3.6f : 0f);
        l.setAccuracy(w.length > 4 ? Float.parseFloat(w[4]) : 5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (w.length > 5) ShadowGpsLocationManager.setSatellites(Integer.parseInt(w[5]));
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }
}

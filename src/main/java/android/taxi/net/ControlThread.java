/*
 * Inactivity watchdog started once by ConnectionManager.connect. After a 10 s grace it checks once
 * a second how long ago lastActivityTime was; past the limit it disconnects, waits 500 ms and
 * calls connect again. The limit is 90 s while initialPhase is set (renewed by each successful
 * connect) and 30 s afterwards. It runs until the controller stops.
 */
package android.taxi.net;

import android.os.SystemClock;
import android.taxi.TaxiAppController;
import android.taxi.data.SafeRunnable;
import android.taxi.log.Logger;

/**
 * Поток,контролирующий состояние соединения
 */
public class ControlThread extends SafeRunnable {
    public static boolean initialPhase = true;
    private static ControlThread instance = new ControlThread();
    private Thread thread;

    public static ControlThread getInstance() {
        return instance;
    }

    private ControlThread() {

    }

    @Override
    public void execute() {
        SystemClock.sleep(10000);
        while (!TaxiAppController.stopped) {
            try {
                // Whole seconds, truncated: 30999 ms gives 30, which does not exceed 30, while
                // 31000 ms gives 31 and triggers.
                int diff = (int) ((SystemClock.elapsedRealtime() - ConnectionManager.getInstance().lastActivityTime) / 1000);
                Logger.log("Control time:" + diff);
                if (diff > (initialPhase ? 90 : 30)) {
                    initialPhase = false;
                    // У нас таймаут, отключаемся
                    ConnectionManager.getInstance().disconnect();
                    SystemClock.sleep(500);
                    // May do nothing if a Receiver reconnect already moved the state to
                    // Connecting.
                    ConnectionManager.getInstance().connect();
                }
                SystemClock.sleep(1000);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Only the first call creates the thread; the field is never cleared, so at most one watchdog
     * runs.
     */
    public void startThread() {
        if (this.thread == null) {
            thread = new Thread(this);
            thread.setName("Control");
            thread.start();
        }
    }
}

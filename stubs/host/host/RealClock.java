/*
 * Host wiring, not project code: Robolectric's clock is fake (SystemClock.sleep returns at once),
 * which makes the app's polling threads race. This shadow gives SystemClock the real time.
 */
package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SystemClock.class)
public class RealClock {
    private static final long START = System.nanoTime() - 100_000_000_000L;

    @Implementation
    protected static long uptimeMillis() {
        return elapsedRealtimeNanos() / 1_000_000L;
    }

    @Implementation
    protected static long uptimeNanos() {
        return elapsedRealtimeNanos();
    }

    @Implementation
    protected static long elapsedRealtime() {
        return uptimeMillis();
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        return System.nanoTime() - START;
    }

    @Implementation
    protected static long currentThreadTimeMillis() {
        return uptimeMillis();
    }

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

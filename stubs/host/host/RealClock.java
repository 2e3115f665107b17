/*
 * Host wiring, not project code: Robolectric's clock is fake, and SystemClock.sleep returns at once
 * and moves it on, which makes the app's polling threads race. Here sleep really sleeps, and the
 * device's pump moves the fake clock along with the real one (catchUp), so delayed messages,
 * timeouts and the app's own timers come due in real time.
 */
package host;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

/** Not instrumented, so that System.nanoTime here is the machine's, not Robolectric's. */
@DoNotInstrument
@Implements(SystemClock.class)
public class RealClock extends ShadowPausedSystemClock {
    private static long origin = Long.MIN_VALUE;

    /**
     * Moves the fake clock on by the real time passed since the first call. The first call sets it
     * to the wall clock, which the app reads as System.currentTimeMillis (Robolectric answers that
     * from this clock), as a device's clock shows the date.
     */
    public static synchronized void catchUp() {
        if (origin == Long.MIN_VALUE)
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, System.currentTimeMillis() - SystemClock.uptimeMillis())));
        long real = System.nanoTime() / 1_000_000L;
        if (origin == Long.MIN_VALUE) origin = real - SystemClock.uptimeMillis();
        long behind = real - origin - SystemClock.uptimeMillis();
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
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

package android.taxi.meter;

import app.directions.GpsFix;
import app.directions.ParamMap;

/**
 * Grants a free wait window of waitMillis after the last movement; while the window is open,
 * computeWait returns 0.
 */
public class ThresholdWaitTimer implements WaitTimer {

    private long lastTickMillis = System.currentTimeMillis();
    private boolean standing = true;

    private final long waitMillis;
    private long remainingMillis = 0;

    private GpsFix lastPosition = null;
    private final double thresholdKm;

    public ThresholdWaitTimer(long maxWaitMillis, double maxWaitDeviationKm) {
        waitMillis = maxWaitMillis;
        remainingMillis = waitMillis;

        thresholdKm = maxWaitDeviationKm;

        standing = true;
    }

    private double distanceIfValid(GpsFix pos1, GpsFix pos2) {
        // Missing or origin positions count as zero distance, so they never restart the free
        // window.
        if (pos1 == null || pos2 == null || pos1.isOrigin() || pos2.isOrigin()) return 0;
        return Taxometer.distanceKm(pos1, pos2);
    }

    @Override
    public synchronized long computeWait(GpsFix pos) {
        standing = true;

        // diff spans back to the previous call or to refresh/markMoved/resume, which reset the
        // baseline so moving or paused time is not counted as waiting.
        long previousTick = lastTickMillis;
        lastTickMillis = System.currentTimeMillis();
        long diff = lastTickMillis - previousTick;

        double distance = 0; // distance of this tick

        // Distance is measured from the anchor, not from the previous fix, so slow drift adds up
        // until it passes thresholdKm.
        if (lastPosition == null) lastPosition = pos;
        distance = distanceIfValid(lastPosition, pos);

        // Moving beyond the threshold re-anchors and restarts the free window.
        if (distance > thresholdKm) { // is moving
            lastPosition = pos;
            remainingMillis = waitMillis;
        }

        // Once remainingMillis goes negative it stays there until movement resets it; every later
        // call then returns the full diff.
        if (remainingMillis >= 0) { // is idling (waiting)
            remainingMillis -= diff;
            if (remainingMillis < 0) {
                return -remainingMillis + waitMillis;
            } else {
                return 0;
            }
        }

        return diff;
    }

    @Override
    public synchronized void refresh() {
        lastTickMillis = System.currentTimeMillis();
    }

    @Override
    public synchronized void markMoved(double distanceKm) {
        standing = false;
        lastTickMillis = System.currentTimeMillis();
    }

    @Override
    public void handleAction(ParamMap<?> args) {

    }

    @Override
    public synchronized void resume() {
        lastTickMillis = System.currentTimeMillis();
    }

    @Override
    public boolean isWaiting() {
        return remainingMillis >= 0;
    }
}

/*
 * Charges waiting in fixed blocks after a free period, while not paused. Distance is added only
 * from plausible movement between usable GPS fixes. reset starts a trip at the start cost, and
 * pause folds the current segment's whole seconds into pauseSeconds. resume opens a new segment,
 * so time spent paused is not counted toward the free period.
 */
package android.taxi.meter.stay;

import android.os.SystemClock;
import android.taxi.AppConfig;
import android.taxi.data.RouteCalculator;
import android.taxi.meter.Taxometer;
import android.taxi.net.ConnectionManager;

import app.directions.GpsFix;

public class CityStay extends Taxometer
{
    protected long freeSeconds = 3600;

    protected long jamStep = 600;

    public CityStay(RouteCalculator tariff)
    {
        super(tariff);
    }

    @Override
    public void addPosition(GpsFix pos)
    {
        try
        {
            if (state != State.PAUSE)
            {
                // Total unpaused milliseconds over all segments since reset.
                long stayElapsed = (SystemClock.elapsedRealtime() - segmentStart) + pauseSeconds * 1000;
                if (stayElapsed > (freeSeconds * 1000))
                {
                    // Each started block of jamStep seconds past the free period is charged whole.
                    // Example: 3,700,000 ms elapsed is 100,000 ms over, which gives s = 1 and the
                    // start cost plus 600 seconds' cost.
                    long s = (stayElapsed - (freeSeconds * 1000)) / (1000 * jamStep) + 1;
                    moneyCents = tariff.getStartCost() +  s * tariff.getCostPerSecond() * jamStep;
                }
                // A usable fix needs non-zero coordinates and a non-zero accuracy below
                // AppConfig.maxAccuracy.
                boolean move = (pos != null && pos.lat != 0 && pos.lon != 0 && pos.accuracy != 0 && pos.accuracy < AppConfig.maxAccuracy);
                double t = (SystemClock.elapsedRealtime() - lastMoveTime) / 1000.0;
                if (t < 30.0)
                {
                    if (move)
                    {
                        state = State.EDEM;
                        if (lastLocation == null)
                            lastLocation = pos;
                        double deltaDist = distanceKm(lastLocation, pos);
                        // Adds no distance for jumps longer than 0.056 km per elapsed second (0.56
                        // km after 10 s) or for fixes below the speed threshold.
                        if (!(deltaDist > t * 0.056) && pos.speed != 0 && !(pos.speed < AppConfig.speedThreshold))
                        {
                            pathLength += deltaDist * AppConfig.speedRatio;
                        }
                    }
                    else
                        lastStopTime = lastMoveTime;
                }
                else
                {
                    // After 30 s without a usable fix the old location is dropped, so the next fix
                    // measures from itself.
                    lastStopTime = SystemClock.elapsedRealtime();
                    lastLocation = null;
                }
                if (move)
                {
                    lastMoveTime = SystemClock.elapsedRealtime();
                    lastStopTime = SystemClock.elapsedRealtime();
                    lastLocation = pos;
                }
            }
        }
        catch (Exception ex)
        {
            ConnectionManager.reportException(ex);
        }
    }

    @Override
    public void reset()
    {
        segmentStart = SystemClock.elapsedRealtime();
        startTime = SystemClock.elapsedRealtime();
        state = State.STOIM;
        moneyCents = tariff.getStartCost();
        pauseSeconds = 0;
    }

    @Override
    public void pause()
    {
        state = State.PAUSE;
        pauseSeconds += ((SystemClock.elapsedRealtime() - segmentStart) / 1000);
    }

    @Override
    public void resume()
    {
        state = State.EDEM;
        lastLocation = null;
        lastStopTime = SystemClock.elapsedRealtime();
        lastMoveTime = SystemClock.elapsedRealtime();
        startTime = SystemClock.elapsedRealtime();
        segmentStart = SystemClock.elapsedRealtime();
    }

}

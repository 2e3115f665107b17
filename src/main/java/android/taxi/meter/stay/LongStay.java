/*
 * Bills standing time only after maxStay milliseconds of accumulated standing have passed; after
 * that, every further interval is billed by time.
 */
package android.taxi.meter.stay;

import android.os.SystemClock;
import android.taxi.AppConfig;
import android.taxi.data.RouteCalculator;
import android.taxi.meter.Taxometer;

import app.directions.GpsFix;

import org.json.simple.JSONObject;

public class LongStay extends Taxometer
{

	protected long maxStay = 1800000;

	protected long stayElapsed = 0L;

	public LongStay(RouteCalculator tariff)
	{
		super(tariff);
	}

	@Override
	protected void addStayCharge(long lastUpdateTime, double distanceKm, GpsFix pos, JSONObject data)
	{
		state = State.STOIM;
		long dt = SystemClock.elapsedRealtime() - Math.max(lastUpdateTime, lastMoveTime);
		lastStopTime = SystemClock.elapsedRealtime();
		stayTime += Math.round((double) dt / 1000);
		// stayElapsed can overshoot: 1,790,000 plus dt 20,000 gives 1,810,000, and the 10,000 ms
		// excess is billed on the next call together with that call's dt.
		if(stayElapsed >= maxStay)
		{
			long dtAfter = stayElapsed - maxStay;
			moneyCents += ((dt + dtAfter) * (tariff.getCostPerSecond() / 1000.0));
			stayElapsed = maxStay;
		}
		else
		{
			stayElapsed += dt;
		}

		double correctedDistance = distanceKm * AppConfig.speedRatio;
		pathLength += correctedDistance;
	}
}

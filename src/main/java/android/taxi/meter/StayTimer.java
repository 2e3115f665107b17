/*
 * Meters chargeable waiting time. Each computeWait call takes the milliseconds since the previous
 * call, spends them first from a free allowance, and returns only the overflow, scaled by jamCoef
 * in jam mode. Moving more than segment km from the remembered position restarts the jam
 * allowance. handleAction with action "enable" reaches enableFree, which switches to free mode
 * with freeTime. refresh, resume and markMoved only restart the clock.
 */
package android.taxi.meter;

import android.util.Log;

import app.directions.GpsFix;
import app.directions.ParamMap;

public class StayTimer implements WaitTimer
{
	private final long freeTime;

	private final long freeJamTime;

	private final double segment;

	private final float jamCoef;

	private long lastTime = System.currentTimeMillis();

	private boolean active = true;

	private int mode = 1; // 1 - jam, 2 - free

	private GpsFix lastPosition = null;

	/**
	 * Allowance left in milliseconds. Once it falls below zero it is not decremented again until a
	 * move or enableFree resets it.
	 */
	private long remaining;

	public StayTimer(final long freeTime, final long freeJamTime, final double segment, final float jamCoef)
	{
		Log.i("Taxometer", String.format("VladivostokStay(free=%d,freeJam=%d,segment=%5.3f,jamCoef=%5.3f)", freeTime / 1000, freeJamTime / 1000, segment, jamCoef));
		this.freeTime = freeTime;
		this.freeJamTime = freeJamTime;
		remaining = freeJamTime;
		this.segment = segment;
		this.jamCoef = jamCoef;
		active = true;
	}

	private double distance(final GpsFix a, final GpsFix b)
	{
		if (a == null || b == null || a.isOrigin() || b.isOrigin())
			return 0;
		else
			return Taxometer.distanceKm(a, b);
	}

	private boolean isWithinSegment(final GpsFix pos)
	{
		if (lastPosition == null && pos == null)
			return true;

		// The first known fix becomes the anchor, so it counts as within the segment.
		if (lastPosition == null)
			lastPosition = pos;

		return distance(lastPosition, pos) <= segment;
	}

	@Override
	public synchronized long computeWait(final GpsFix pos)
	{
		active = true;

		long curTime = System.currentTimeMillis();
		long delta = curTime - lastTime;
		lastTime = curTime;

		if (!isWithinSegment(pos))
		{
			mode = 1;
			lastPosition = pos;
			remaining = freeJamTime;
		}

		// Example: remaining 5000 and delta 8000 leave -3000, so 3000 ms are charged; with jamCoef
		// 1.5, jam mode returns 4500.
		if (remaining >= 0)
		{
			remaining -= delta;
			if (remaining < 0)
				delta = -remaining;
			else
				delta = 0;
		}

		switch (mode)
		{
		case 2:
			return delta;
		case 1: // jam
			return Math.round(delta * jamCoef);
		default:
			return delta;
		}
	}

	@Override
	public synchronized void refresh()
	{
		lastTime = System.currentTimeMillis();
	}

	@Override
	public synchronized void markMoved(double distanceKm)
	{
		active = false;
		lastTime = System.currentTimeMillis();
	}

	@Override
	public void handleAction(ParamMap<?> params)
	{
		if ("enable".equals(params.get("action")))
		{
			GpsFix pos = params.getTyped("position", GpsFix.class);
			enableFree(pos);
		}
	}

	@Override
	public synchronized void resume()
	{
		lastTime = System.currentTimeMillis();
	}

	public synchronized void enableFree(final GpsFix position)
	{
		mode = 2;
		lastPosition = position;
		remaining = freeTime;
	}

	@Override
	public synchronized boolean isWaiting()
	{
		return remaining > 0;
	}
}

/*
 * A time of day in hours and minutes, with comparisons that ignore the date. now() reads the
 * server clock in the configured time zone.
 */
package android.taxi.data;

import android.taxi.AppConfig;
import android.taxi.TaxiAppController;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeOfDay {
	public int hour;
	public int minute;

	public TimeOfDay(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public static TimeOfDay now() {
		// Without a server time base, the result is a fixed 12:00.
		if (TaxiAppController.serverTimeBase != 0) {
			Calendar cal;
			// An unknown time zone ID makes TimeZone.getTimeZone fall back to GMT.
			if (AppConfig.timeZone != null) cal = new GregorianCalendar(TimeZone.getTimeZone(AppConfig.timeZone));
			else cal = new GregorianCalendar();
			cal.setTimeInMillis(TaxiAppController.getServerTime());
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			return new TimeOfDay(hour, min);
		} else return new TimeOfDay(12, 0);
	}

	public boolean isAfter(TimeOfDay time) {
		// The comparison is strict, so equal times are not after each other.
		return hour > time.hour || (hour == time.hour && minute > time.minute);
	}

	/**
	 * When end is not before start, both bounds are inclusive. Otherwise the result is the
	 * complement of end..start, so 22:00–06:00 holds 23:15 and 05:00 but not 22:00.
	 */
	public boolean isInRange(TimeOfDay start, TimeOfDay end) {
		// Equal bounds take this branch, so 10:00–10:00 holds only 10:00.
		if (!start.isAfter(end)) return isBeforeOrSame(end) && isAfterOrSame(start);
		else return !isInRange(end, start);
	}

	public boolean isSameAs(TimeOfDay time) {
		return (hour == time.hour && minute == time.minute);
	}

	public boolean isAfterOrSame(TimeOfDay time) {
		return isAfter(time) || isSameAs(time);
	}

	public boolean isBeforeOrSame(TimeOfDay time) {
		// "Before or same" is expressed as the other time being after this one.
		return time.isAfter(this) || isSameAs(time);
	}
}

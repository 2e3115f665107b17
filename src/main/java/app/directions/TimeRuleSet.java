/*
 * Combines several TimeRules parsed from a ';'-separated spec, each part trimmed; a date matches
 * only if every rule matches it.
 */
package app.directions;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;

public class TimeRuleSet {
    private final LinkedList<TimeRule> rules = new LinkedList<TimeRule>();

    public TimeRuleSet(String spec) {
        String[] strings = spec.split(";");
        for(String item : strings) {
            rules.add(new TimeRule(item.trim()));
        }
    }

    @SuppressWarnings("unused")
    public boolean matches(Date date) {
        // Uses the default time zone, so "wday=1-5; hour=9-17" is checked in device-local time.
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        for(TimeRule e : rules) {
            if (!e.matches(c)) return false;
        }

        return true;
    }
}

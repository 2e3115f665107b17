/*
 * Matches a Calendar against one rule of the form "field=values". The field is month, mday, wday,
 * hour or min, and the values are a comma-separated list of numbers or inclusive a-b ranges. The
 * spec is parsed once at construction; matches turns the calendar into a number for the field and
 * accepts it if any listed value matches. For example, "hour=9,18-20" matches 9:xx and 18:00 to
 * 20:59.
 */
package app.directions;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TimeRule {
    public enum TimeField {
        MONTH,
        MDAY,
        WDAY,
        HOUR,
        MINUTE,
    }

    /**
     * Calendar months are 0-based, so this shifts them to 1 to 12: JANUARY (0) becomes 1.
     */
    private static final HashMap<Integer, Integer> MONTH_INDEX = Utils.mapOf(
            Calendar.JANUARY, Calendar.JANUARY + 1,
            Calendar.FEBRUARY, Calendar.FEBRUARY + 1,
            Calendar.MARCH, Calendar.MARCH + 1,
            Calendar.APRIL, Calendar.APRIL + 1,
            Calendar.MAY, Calendar.MAY + 1,
            Calendar.JUNE, Calendar.JUNE + 1,
            Calendar.JULY, Calendar.JULY + 1,
            Calendar.AUGUST, Calendar.AUGUST + 1,
            Calendar.SEPTEMBER, Calendar.SEPTEMBER + 1,
            Calendar.OCTOBER, Calendar.OCTOBER + 1,
            Calendar.NOVEMBER, Calendar.NOVEMBER + 1,
            Calendar.DECEMBER, Calendar.DECEMBER + 1
    );

    /**
     * Renumbers weekdays as Monday = 1 through Saturday = 6 and Sunday = 7 (Calendar.SATURDAY is
     * 7), so "wday=1-5" means Monday to Friday.
     */
    private static final HashMap<Integer, Integer> WEEKDAY_INDEX = Utils.mapOf(
            Calendar.MONDAY, Calendar.MONDAY - 1,
            Calendar.TUESDAY, Calendar.TUESDAY - 1,
            Calendar.WEDNESDAY, Calendar.WEDNESDAY - 1,
            Calendar.THURSDAY, Calendar.THURSDAY - 1,
            Calendar.FRIDAY, Calendar.FRIDAY - 1,
            Calendar.SATURDAY, Calendar.SATURDAY - 1,
            Calendar.SUNDAY, Calendar.SATURDAY
    );

    private static final HashMap<String, TimeField> FIELD_NAMES = Utils.mapOf(
            "month", TimeField.MONTH,
            "mday", TimeField.MDAY,
            "wday", TimeField.WDAY,
            "hour", TimeField.HOUR,
            "min", TimeField.MINUTE
    );

    private TimeField field;
    private List<String> values;

    @SuppressWarnings("WeakerAccess")
    public TimeRule(String spec) {
        parse(spec);
    }

    private TimeField parseField(String value) {
        // An unknown field name silently falls back to day of month.
        TimeField timeField = FIELD_NAMES.get(value);
        return timeField != null ? timeField : TimeField.MDAY;
    }

    private boolean matchesValue(String value, int sample) {
        // Values go through Integer.parseInt, so they must contain no spaces; "1-5" gives min 1
        // and max 5, with both ends matching.
        if (value.contains("-")) {
            String[] interval = value.split("-");
            int min = Integer.parseInt(interval[0]);
            int max = Integer.parseInt(interval[1]);

            return sample >= min && sample <= max;
        }

        return sample == Integer.parseInt(value);
    }

    private int currentValue(Calendar calendar) {
        switch (field) {
            default:
                throw new RuntimeException("Invalid Day");
            case MONTH:
                return MONTH_INDEX.get(calendar.get(Calendar.MONTH));
            case WDAY:
                return WEEKDAY_INDEX.get(calendar.get(Calendar.DAY_OF_WEEK));
            case MDAY:
                return calendar.get(Calendar.DAY_OF_MONTH);
            case HOUR:
                return calendar.get(Calendar.HOUR_OF_DAY);
            case MINUTE:
                return calendar.get(Calendar.MINUTE);
        }
    }

    private void parse(String spec) {
        // The spec must contain '='; the text before it names the field and the text after it is
        // the value list.
        String[] frag = spec.split("=");

        field = parseField(frag[0]);
        values = Arrays.asList(
                frag[1].split(",")
        );
    }

    public boolean matches(Calendar date) {
        int sample = currentValue(date);

        for (String value : values) {
            if (matchesValue(value, sample)) {
                return true;
            }
        }

        return false;
    }
}

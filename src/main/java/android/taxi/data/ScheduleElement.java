/*
 * Adjusts tariff values by every schedule entry whose time rules match the present moment. apply
 * walks the schedules array and skips items that are not objects. applyScheduleElement first asks
 * isActiveNow, which builds a TimeRuleSet from each string in the entry's "sched" array. Active
 * entries act one after another on the same values, so their effects compound: startCost 10000
 * with mul 1.5 and then mul 2 ends at 30000.
 */
package android.taxi.data;

import android.util.Log;

import java.util.Date;

import app.directions.TimeRuleSet;
import app.json.JsonPath;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ScheduleElement extends RouteModifier {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ScheduleElement.class);

    private final JSONArray schedules;

    public ScheduleElement(JSONArray schedules) {
        this.schedules = schedules;
    }

    /**
     * True as soon as any string rule matches now; a missing or empty "sched" array, or one that
     * holds only non-strings, means inactive.
     */
    private boolean isActiveNow(JSONObject element) {
        JSONArray times = JsonPath.getArray(element, "sched"); // the place where we keep string timeRules!
        if (times == null) return false;
        if (times.isEmpty()) return false;

        Date now = new Date();
        for (Object item: times) {
            if (item instanceof String) {
                if (new TimeRuleSet((String)item).matches(now))
                    return true;
            }
        }
        return false;
    }

    private void applyScheduleElement(TariffValues values, JSONObject element) {
        if (!isActiveNow(element)) return; // apply only active schedule
        // Missing factors default to neutral; "add" is scaled by 100, e.g. 0.5 becomes 50, and
        // goes only to startCost and totalCost.
        Float mul = JsonPath.getFloat(element, "mul");
        Float add = JsonPath.getFloat(element, "add");
        if (mul == null) mul = 1f;
        if (add == null) add = 0f;
        // An entry with mul 1 and add 0 leaves the values untouched and is not logged.
        if (mul != 1f || add != 0f) {
            Log.i(ScheduleElement.class.getSimpleName(), "apply scheduleElement: " + element);
            add = 100f * add;
            values.startCost = Math.round(values.startCost * mul + add);
            values.kmCost = Math.round(values.kmCost * mul);
            values.hourlyRate = Math.round(values.hourlyRate * mul);
            values.totalCost = Math.round(values.totalCost * mul + add);
        }
    }


    @Override
    public void apply(TariffValues values, JSONObject state) {
        if (schedules == null || schedules.isEmpty()) {
            log.warn("empty schedules list");
            return;
        }
        // Entries apply in array order, and order matters: startCost 1000 with mul 2 then add 0.5
        // gives 2050, but the reverse order gives 2100.
        for (Object item: schedules) {
            if (item instanceof JSONObject) {
                applyScheduleElement(values, (JSONObject) item);
            }
        }
    }
}

/*
 * Groups OrderDetails entries into sets keyed by title, and at read time picks the entry whose
 * time range contains the present time of day. add makes a set the first time a title appears and
 * appends later entries with that title to it. Every getter goes through findActive, so the clock
 * is checked again on each call.
 */
package android.taxi.meter;

import android.taxi.data.OrderDetails;
import android.taxi.data.TimeOfDay;

import java.util.ArrayList;
import java.util.Hashtable;

public class TariffSet {

    public static String message = "";
    public static boolean enabled;

    static Hashtable<String, TariffSet> setsByTitle = new Hashtable<String, TariffSet>();

    public ArrayList<OrderDetails> tariffs = new ArrayList<OrderDetails>();

    public static void clearAll() {
        setsByTitle.clear();
    }

    public static void add(OrderDetails te) {
        TariffSet tSet = setsByTitle.get(te.title);
        if (tSet == null) {
            tSet = new TariffSet();
            setsByTitle.put(te.title, tSet);
        }
        tSet.addTariff(te);
    }

    private void addTariff(OrderDetails te) {
        tariffs.add(te);
    }

    /**
     * Returns the first entry, in insertion order, whose range contains TimeOfDay.now(), or null
     * when none does; the getters use this result directly, so an entry must be active when they
     * are called.
     */
    OrderDetails findActive() {
        for (int m = 0; m < tariffs.size(); m++) {
            if (TimeOfDay.now().isInRange(tariffs.get(m).startTime, tariffs.get(m).endTime)) return tariffs.get(m);
        }
        return null;
    }

    public double getMoveRate() {
        return findActive().moveRate;
    }

    public double getStayRate() {
        return findActive().stayRate;
    }

    public double getBoardingFee() {
        return findActive().boardingFee;
    }

    public String getName() {
        return findActive().name;
    }

    public String toString() {
        return "Тариф: " + getName() +
                "\nПосадка: " + getBoardingFee() + " руб." +
                "\nСтоянка: " + getStayRate() + " руб./час" +
                "\nДвижение: " + getMoveRate() + " руб./км.\n";
    }
}

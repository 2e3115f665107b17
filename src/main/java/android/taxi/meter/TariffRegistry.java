/*
 * Keeps the known route tariffs in one static list and looks them up by routeId. findById returns
 * the first match, or sends a QueryPacket to the server and returns null when there is none.
 * getActiveTariffs builds a fresh list on each call: from the current order's tariff ids when an
 * order exists, otherwise from every tariff whose visible flag is 1.
 */
package android.taxi.meter;

import android.taxi.OrderManager;
import android.taxi.data.RouteSegment;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.QueryPacket;

import java.util.ArrayList;

public class TariffRegistry {
    /**
     * Public, static and unsynchronized; callers fill it, and lookups take the first entry when
     * routeIds repeat.
     */
    public static ArrayList<RouteSegment> tariffs = new ArrayList<RouteSegment>();

    public static RouteSegment findById(int id) {
        RouteSegment tariff = null;
        for (int i = 0; i < tariffs.size(); i++) {
            if (tariffs.get(i).routeId == id) {
                tariff = tariffs.get(i);
                break;
            }
        }

        // A miss sends a request on every call, not once, and returns null, so callers must handle
        // null.
        if (tariff == null) {
            ConnectionManager.getInstance().sendPacket(new QueryPacket((byte) 15));
        }

        return tariff;
    }

    public static ArrayList<RouteSegment> getActiveTariffs() {
        ArrayList<RouteSegment> list = new ArrayList<RouteSegment>();
        // With an order, the ids come from the comma-separated tariff ids, in that order. Unknown
        // ids are requested and left out. Non-numeric parts, including padded ones like " 5" or an
        // empty string, are reported and skipped.
        if (OrderManager.hasOrder()) {
            String[] idStrings = OrderManager.getTariffIds().split(",");
            for (int i = 0; i < idStrings.length; i++) {
                try {
                    int id = Integer.parseInt(idStrings[i]);
                    RouteSegment tariff = null;
                    for (int j = 0; j < tariffs.size(); j++) {
                        if (tariffs.get(j).routeId == id) {
                            tariff = tariffs.get(j);
                            break;
                        }
                    }

                    if (tariff == null) {
                        ConnectionManager.getInstance().sendPacket(new QueryPacket((byte) 18));
                    } else {
                        list.add(tariff);
                    }

                } catch (NumberFormatException e) {
                    ConnectionManager.sendLogToServer("Идентификатор тарифа не число! =" + idStrings[i]);
                }
            }
        } else {
            // Without an order, the result keeps the list's own order.
            for (int i = 0; i < tariffs.size(); i++) {
                if (tariffs.get(i).visible == 1) {
                    list.add(tariffs.get(i));
                }
            }
        }

        return list;
    }
}

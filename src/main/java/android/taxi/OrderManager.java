/*
 * Keeps the driver's current order in static fields that the order windows and the controller
 * read. acceptOrder stores the incoming packet and takes the order, its priority as the status and
 * the packet's address as tariff ids. When the taxometer session is running or the order comes
 * from the database, it only restores the window sub-state. Otherwise it plays the go-on-order
 * sound, sets the pickup point and opens the order window. reportIfArrived sends one arrival
 * status per order once the valid coordinate is within the reach radius of that point. reset
 * clears the state and saves the waiting sub-state.
 */
package android.taxi;

import android.os.Bundle;
import android.os.SystemClock;
import android.taxi.activities.OrderWin;
import android.taxi.activities.OrdersWin;
import android.taxi.activities.TaxometrWin;
import android.taxi.activities.WinManager;
import android.taxi.data.Order;
import android.taxi.data.OrderPos;
import android.taxi.events.order.OrderInfoPacket;
import android.taxi.events.order.TripStatusPacket;
import android.taxi.meter.TariffRegistry;
import android.taxi.meter.TariffSet;
import android.taxi.meter.Taxometer;
import android.taxi.net.ConnectionManager;
import android.taxi.util.PacketStore;

import app.directions.GpsFix;
import app.json.JsonPath;

import org.json.simple.JSONObject;

public class OrderManager {

    /**
     * hasOrder tests this against 0, and acceptOrder copies it from order.priority, so an accepted
     * order whose priority is 0 reads as no order.
     */
    private static int orderStatus;
    private static Order order;
    public static GpsFix currentPoint;
    /**
     * Set only by reportIfArrived. Cleared by reset and on the full path of acceptOrder.
     */
    private static boolean arrivalReported;
    private static String tariffIds = "";
    public static long startTime;

    public static void setStatus(int orderStatus) {
        OrderManager.orderStatus = orderStatus;
    }

    public static void accept(OrderInfoPacket p) {
        acceptOrder(p, false);
    }

    public static void acceptOrder(OrderInfoPacket p, boolean fromDb) {
        // Stored under the same key 27 that reset deletes.
        PacketStore.savePacket((byte) 27, p);

        startTime = SystemClock.elapsedRealtime();

        order = p.order;
        orderStatus = order.priority;
        tariffIds = p.address;

        TariffRegistry.getActiveTariffs();


        // An empty value means nothing was saved, and the order starts at GoToOrder. A non-empty
        // value must be the exact name of a sub-state constant, because Enum.valueOf throws on
        // anything else.
        String savedState = AppConfig.getPref("orderSubState");
        OrderWin.OrderSubState orderSubState;
        if (!savedState.equals("")) {
            orderSubState = OrderWin.OrderSubState.valueOf(savedState);
        } else {
            orderSubState = OrderWin.OrderSubState.GoToOrder;
        }
        // A saved WaitForOrder, which reset writes, is moved on to GoToOrder because an order now
        // exists.
        if (orderSubState == OrderWin.OrderSubState.WaitForOrder) {
            orderSubState = OrderWin.OrderSubState.GoToOrder;
        }

        // On this early return only the sub-state and its change time are set. No sound plays, no
        // window opens, and currentPoint and arrivalReported keep their old values.
        if (TaxometrWin.getSession().isStarted() || fromDb) {
            OrderWin.orderSubState = orderSubState;
            OrderWin.stateChangeTime = SystemClock.elapsedRealtime();
            return;
        }




        TaxometerSounds.playGoOnOrderSound(WinManager.getCurrentActivity());

        // This pickup point is what reportIfArrived measures the distance to.
        currentPoint = new GpsFix();
        currentPoint.lat = p.latitude;
        currentPoint.lon = p.longitude;

        OrderPos orderPos = new OrderPos();
        orderPos.order = order;
        orderPos.latitude = p.latitude;
        orderPos.longitude = p.longitude;
        // A point of exactly (0, 0) counts as no coordinate. The OrderPos sent to the window still
        // carries those zeros, but reportIfArrived and getOrderPos see null.
        if (currentPoint.lat == 0 && currentPoint.lon == 0) {
            currentPoint = null;
        }
        OrderManager.arrivalReported = false;

        Bundle bundle = new Bundle();
        bundle.putParcelable("orderpos", orderPos);
        bundle.putSerializable("type", OrdersWin.OrderType.curOrder);
        OrderWin.setSubState( orderSubState );
            // onPlaceSeconds takes the packet's timeToOrder unchanged.
            OrderWin.onPlaceSeconds = p.timeToOrder;
            WinManager.showWindow( WinManager.getCurrentActivity(), OrderWin.class, bundle );
    }

    /**
     * Clears the order, status, pickup point and arrival flag, and deletes the stored packet.
     * setSubState is called only when hasSubState is false, but in both cases the field is then
     * forced to WaitForOrder and its name saved, so the next acceptOrder starts at GoToOrder.
     */
    public static void reset( boolean hasSubState) {
        order = null;
        orderStatus = 0;
        currentPoint = null;
        OrderManager.arrivalReported = false;
        TariffSet.message = "";
        if (!hasSubState)
        OrderWin.setSubState( OrderWin.OrderSubState.WaitForOrder );
        PacketStore.deletePacket((byte) 27);

        OrderWin.orderSubState =  OrderWin.OrderSubState.WaitForOrder;
        AppConfig.putString("orderSubState", OrderWin.orderSubState.name());

    }

    public static boolean hasOrder() {
        return orderStatus != 0;
    }

    public static int getStatus() {
        return orderStatus;
    }

    public static Order getOrder() {
        return order;
    }

    /**
     * A new object is built on every call. Once currentPoint is cleared by reset or on arrival,
     * latitude and longitude keep the OrderPos defaults.
     */
    public static OrderPos getOrderPos() {
        OrderPos p = new OrderPos();
        p.order = order;
        if (currentPoint != null) {
            p.latitude = currentPoint.lat;
            p.longitude = currentPoint.lon;
        }
        return p;
    }

    public static String describeOrder() {
        // Returns fixed text when there is no order. Otherwise it uses OrderPos.toString on a
        // freshly built position.
        if (!hasOrder()) return "Not on order";
        else return getOrderPos().toString();
    }

    public static String getOrderExtra() {
        if (!hasOrder()) return null;
        else return order.extra;
    }

    public static JSONObject getRouteJson()
    {
        // Parses the order's extra string as a JSON object. Returns null when there is no order.
        if (!hasOrder()) return null;
        else return JsonPath.parseObject( order.extra );
    }

    // Sends a trip status once the current coordinate is within the reach radius of the order point.
    public static void reportIfArrived() {
        // After an arrival is sent, the point is cleared below, so later calls return here and the
        // packet goes out once per accepted order.
        if (currentPoint == null) return;

        double distance = Taxometer.distanceKm(TaxiAppController.validCoord, currentPoint);
        // The test is strict: with a reach radius of 0.1, a distance of 0.08 sends the status but
        // exactly 0.1 does not.
        if (distance < AppConfig.reachRadius) {

            long arrivalTime = TaxiAppController.getServerTime() / 1000;
            // The packet carries the valid coordinate, status byte 2 and the server time in whole
            // seconds, narrowed to int.
            ConnectionManager.getInstance().sendPacket(new TripStatusPacket(TaxiAppController.validCoord, (byte) 2, (int) arrivalTime));

            arrivalReported = true;
            currentPoint = null;
        }
    }

    public static boolean isArrivalReported()
    {
        return arrivalReported;
    }

    public static String getTariffIds() { return tariffIds; }

    public static void openOrderWin() {
        Bundle bundle = new Bundle();
        // Because this uses getOrderPos, after arrival or with a (0, 0) pickup point the window
        // gets default coordinates rather than the packet's.
        bundle.putParcelable("orderpos", getOrderPos());
        bundle.putSerializable("type", OrdersWin.OrderType.curOrder);
        WinManager.showWindow(WinManager.getCurrentActivity(), OrderWin.class, bundle);
    }
}

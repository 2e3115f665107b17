package android.taxi.activities;

import android.os.SystemClock;
import android.taxi.AppConfig;
import android.view.KeyEvent;

import app.json.JsonPath;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

/**
 * Экран заказа. Подсостояние текущего заказа хранится статически: его меняют пакеты сервера,
 * когда окно закрыто.
 */
public class OrderWin extends WinManager {

	/** Names are persisted with name() and read back with valueOf. */
	public enum OrderSubState {
		WaitForOrder, GoToOrder, isOnPlace, OnPlaceConfirmed, NotComing, NotComingConfirmed,
		NotComingAgain, NotComingAgainConfirm, WaitFor3MinutesDialFailed, CallOffOrder
	}

	public static OrderSubState orderSubState = OrderSubState.WaitForOrder;
	/** elapsedRealtime of the last sub-state change. */
	public static long stateChangeTime;
	/** Seconds promised to reach the client. */
	public static int onPlaceSeconds;

	private static OrderWin instance;

	public static OrderSubState getSubState() {
		return orderSubState;
	}

	public static void setSubState(OrderSubState state) {
		orderSubState = state;
		stateChangeTime = SystemClock.elapsedRealtime();
		AppConfig.putString("orderSubState", state.name());
		final OrderWin win = instance;
		if (win != null) win.runOnUiThread(new Runnable() { public void run() { win.refresh(); } });
	}

	/** Конечные адреса заказа из поля extra (ключ "dest"), по порядку. */
	public static List<String> parseAddresses(JsonPath extra) {
		List<String> list = new ArrayList<String>();
		JSONArray dest = extra.getArray("dest");
		if (dest != null) for (Object o : dest) if (o != null) list.add(o.toString());
		return list;
	}

	/** A new-order screen swallows every hardware key but the volume keys. */
	public static boolean isHandledKey(int keyCode, KeyEvent event) {
		return keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
	}

	void refresh() {
	}
}

/*
 * Shows one order and, for the driver's current order, walks through the arrival and "client not
 * coming" sub-states. onCreate reads the order type and the order from the intent extras, then
 * refresh rebuilds the order text and the button row. refresh runs again every second from a Timer
 * that runs only between onResume and onPause, and from setSubState while a screen is registered
 * in instance. The sub-state is static, stored through AppConfig and timed with elapsedRealtime.
 * Its buttons send "@6@" messages through report, which also moves to the next sub-state, while
 * offers get one button per ScoreTable answer, handled by answer.
 */
package android.taxi.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.taxi.AppConfig;
import android.taxi.OrderManager;
import android.taxi.TaxiAppController;
import android.taxi.activities.OrdersWin.OrderType;
import android.taxi.data.Order;
import android.taxi.data.OrderPos;
import android.taxi.data.SafeRunnable;
import android.taxi.data.ScoreTable;
import android.taxi.events.order.OrderReplyPacket;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.services.NewOrderService;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.json.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;

import ru.elite.client.R;

/**
 * Экран заказа: новый (предложение), свободный или предварительный, текущий и последний заказ.
 * Подсостояние текущего заказа хранится статически: его меняют пакеты сервера, когда окно закрыто.
 */
public class OrderWin extends WinManager implements View.OnClickListener {

	/** Names are persisted with name() and read back with valueOf. */
	public enum OrderSubState {
		WaitForOrder, GoToOrder, isOnPlace, OnPlaceConfirmed, NotComing, NotComingConfirmed,
		NotComingAgain, NotComingAgainConfirm, WaitFor3MinutesDialFailed, CallOffOrder
	}

	/**
	 * Change it only through setSubState, so that stateChangeTime, the stored copy and any open
	 * screen all follow the change.
	 */
	public static OrderSubState orderSubState = OrderSubState.WaitForOrder;
	/** elapsedRealtime of the last sub-state change. */
	public static long stateChangeTime;
	/** Seconds promised to reach the client. */
	public static int onPlaceSeconds;

	/**
	 * Set in onResume and cleared in onPause, so setSubState redraws only a screen that is in
	 * front.
	 */
	private static OrderWin instance;

	private OrderType orderType;
	private OrderPos orderPos;
	/**
	 * Rows of the list this order was picked from (extra "orderspos"); null when the screen was
	 * not opened from a list, and then Back does not return to a list.
	 */
	private Parcelable[] orders;
	private String parkingName;
	/**
	 * A new Timer is made on each onResume because a cancelled Timer cannot schedule again.
	 */
	private Timer timer;
	/** The screen was opened on the driver's current order. */
	private boolean shownCurrent;

	public static OrderSubState getSubState() {
		return orderSubState;
	}

	public static void setSubState(OrderSubState state) {
		orderSubState = state;
		// Resetting the time restarts every countdown measured by secondsInState, such as
		// onPlaceSeconds and the waits before the "not coming" buttons are enabled.
		stateChangeTime = SystemClock.elapsedRealtime();
		AppConfig.putString("orderSubState", state.name());
		final OrderWin win = instance;
		// instance is copied into a final local so the posted redraw still has its screen if
		// onPause clears instance first; runOnUiThread lets setSubState be called from any thread.
		if (win != null) win.runOnUiThread(new SafeRunnable() { @Override public void execute() { win.refresh(); } });
	}

	/** Конечные адреса заказа из поля extra (ключ "dest"), по порядку. */
	public static List<String> parseAddresses(JsonPath extra) {
		List<String> list = new ArrayList<String>();
		JSONArray dest = extra.getArray("dest");
		// A missing "dest" gives an empty list and null entries are skipped, so ["A", null, "B"]
		// yields [A, B].
		if (dest != null) for (Object o : dest) if (o != null) list.add(o.toString());
		return list;
	}

	/** A new-order screen swallows every hardware key but the volume keys. */
	public static boolean isHandledKey(int keyCode, KeyEvent event) {
		// Returning true marks the key as consumed, so Back cannot close an offer; only the volume
		// keys reach the system.
		return keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
	}

	/** Текущий заказ водителя (а не последний или чужой). */
	private boolean isCurrent() {
		// An explicit "order" extra means a specific order was passed in from a list or a page, so
		// even with a current order in OrderManager this screen is not showing it.
		return orderType == OrderType.curOrder && OrderManager.hasOrder() && getIntent().getParcelableExtra("order") == null;
	}

	/** Отчёт водителя диспетчеру: @6@1 на месте, @6@2 клиент не выходит, @6@3 отказ, @6@4 не выходит повторно. */
	private void report(int code, OrderSubState next) {
		TaxiAppController.sendPacket(new TextMessagePacket(-1, AppConfig.callId, "@6@" + code, 0));
		// With next null the sub-state is kept and only the screen is redrawn, as for the refusal
		// code 3.
		if (next != null) setSubState(next);
		else refresh();
	}

	private static long secondsInState() {
		// Whole seconds, truncated: 2999 ms in the state counts as 2.
		return (SystemClock.elapsedRealtime() - stateChangeTime) / 1000;
	}

	private Button addButton(LinearLayout box, String text, final Runnable action) {
		Button b = new Button(this);
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { action.run(); } });
		box.addView(b);
		return b;
	}

	private String describe(Order order) {
		StringBuilder text = new StringBuilder(order.fromAddress == null ? "" : order.fromAddress);
		if (order.comment != null && !order.comment.trim().isEmpty()) text.append("\n").append(order.comment);
		JsonPath extra = new JsonPath(order.extra);
		// "v" equal to "hide" hides both the destinations and the price.
		boolean hide = "hide".equals(extra.getString("v"));
		if (!hide) for (String addr : parseAddresses(extra)) text.append("\n==> ").append(addr);
		Float amount = extra.getFloat("amount");
		// The amount is rounded to whole roubles: 349.6 becomes "350 р.".
		if (!hide && amount != null && amount > 0) text.append(String.format("\n%1.0f р.", amount));
		if (order.phone != null && orderType == OrderType.preOrder) text.append("\n").append(order.phone);
		if (order.paid) text.append("\n(по договору)");
		return text.toString();
	}

	void refresh() {
		final Order order = orderPos.order;
		((TextView) findViewById(R.id.orderText)).setText(describe(order));
		TextView state = (TextView) findViewById(R.id.orderState);
		LinearLayout box = (LinearLayout) findViewById(R.id.orderButtons);
		box.removeAllViews();
		// The three offer types share one layout; only a new order shows the countdown from
		// NewOrderService.
		if (orderType == OrderType.newOrder || orderType == OrderType.freeOrder || orderType == OrderType.preOrder) {
			if (orderType == OrderType.newOrder) state.setText("Осталось " + NewOrderService.remainingSeconds() + " с");
			// The answer group is chosen by the order's notes, with an empty group when they are
			// null.
			ScoreTable.setGroup(order.notes == null ? "" : order.notes);
			for (int i = 0; i < 5; i++) {
				final byte score;
				try {
					score = ScoreTable.getScore(i);
				} catch (NullPointerException e) {
					// At most five buttons; the loop stops at the first index the table cannot
					// answer.
					break; // the table has fewer answers
				}
				// score is final per iteration, so each button answers with its own value.
				addButton(box, score + " мин", new Runnable() { @Override public void run() { answer(order, score); } });
			}
		} else if (isCurrent()) {
			// Reaching the order point was already reported (status 2) by OrderManager.reportIfArrived.
			if (orderSubState == OrderSubState.GoToOrder && OrderManager.isArrivalReported()) setSubState(OrderSubState.isOnPlace);
			long left = onPlaceSeconds - secondsInState();
			switch (orderSubState) {
			case GoToOrder:
				// With onPlaceSeconds 600 and 470 s in the state, left is 130 and the text reads
				// "До подачи 2:10"; at 650 s left is -50 and the lateness shows 0 minutes, since
				// 50/60 truncates to 0.
				state.setText(left >= 0 ? "До подачи " + left / 60 + ":" + String.format("%02d", left % 60) : "Опоздание " + (-left) / 60 + " мин");
				addButton(box, "На месте", new Runnable() { @Override public void run() { report(1, OrderSubState.isOnPlace); } });
				break;
			case isOnPlace: state.setText("На месте, ждём подтверждения"); break;
			case OnPlaceConfirmed:
				state.setText("Клиент оповещён");
				addButton(box, "Клиент не выходит", new Runnable() { @Override public void run() { report(2, OrderSubState.NotComing); } })
						.setEnabled(secondsInState() * 1000 >= AppConfig.notComingTime);
				break;
			case NotComing: state.setText("Клиент не выходит, ждём подтверждения"); break;
			case NotComingConfirmed:
				state.setText("Клиенту перезвонили");
				addButton(box, "Не выходит повторно", new Runnable() { @Override public void run() { report(4, OrderSubState.NotComingAgain); } })
						.setEnabled(secondsInState() * 1000 >= AppConfig.notComingAgainTime);
				break;
			case NotComingAgain: state.setText("Не выходит повторно, ждём подтверждения"); break;
			case NotComingAgainConfirm: state.setText("Клиенту перезвонили повторно"); break;
			case WaitFor3MinutesDialFailed:
			case CallOffOrder:
				// Both cases share this branch; CallOffOrder allows refusing at once, the
				// failed-dial case only after callOffOrderTime.
				state.setText(orderSubState == OrderSubState.CallOffOrder ? "Можно отказаться от заказа" : "Клиенту не дозвонились");
				addButton(box, "Отказаться", new Runnable() { @Override public void run() { report(3, null); } })
						.setEnabled(orderSubState == OrderSubState.CallOffOrder || secondsInState() * 1000 >= AppConfig.callOffOrderTime);
				break;
			default: break;
			}
			addButton(box, "Таксометр", new Runnable() { @Override public void run() { showWindow(OrderWin.this, TaxometrWin.class); } });
		} else if (shownCurrent && !isFinishing()) {
			openParkings(); // the current order was cleared
		}
	}

	/** Ответ на предложение идёт один раз через службу звонка; свободный заказ берётся сразу. */
	private void answer(Order order, byte score) {
		// An offer's answer goes through NewOrderService and clearing running ends that offer;
		// free and pre-orders are answered by packet and the screen then leaves.
		if (orderType == OrderType.newOrder) {
			NewOrderService.sendOrderAction(order.priority, score);
			NewOrderService.running = false;
		} else {
			TaxiAppController.sendPacket(new OrderReplyPacket(order.priority, score));
			openParkings();
		}
	}

	@Override
	public void onClick(View v) {
		// The left button acts as Back; the right one opens the web page for a last order that is
		// not current, otherwise the map.
		Bundle b = new Bundle();
		if (v.getId() == R.id.left) {
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else if (orderType == OrderType.curOrder && !isCurrent()) {
			b.putParcelable("order", orderPos.order);
			showWindow(this, WebBrowserWin.class, b);
		} else {
			b.putParcelable("order", orderPos);
			// The current order is shown on the map alone, not with the list it may have come
			// from.
			b.putParcelableArray("orders", isCurrent() ? new OrderPos[] { orderPos } : orders);
			b.putSerializable("type", orderType);
			b.putBoolean("onOrder", isCurrent());
			if (parkingName != null) b.putString("parkingName", parkingName);
			showWindow(this, MapWin.class, b);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		Bundle extras = getIntent().getExtras();
		orderType = (OrderType) extras.getSerializable("type");
		orderPos = extras.getParcelable("orderpos");
		// Source of the order, first found wins: "orderpos", then "order", then the current order
		// from OrderManager.
		if (orderPos == null) {
			orderPos = new OrderPos();
			Order order = extras.getParcelable("order");
			if (order != null) orderPos.order = order;
			else if (OrderManager.hasOrder()) orderPos = OrderManager.getOrderPos();
		}
		orders = extras.getParcelableArray("orderspos");
		parkingName = extras.getString("parkingName");
		// Opened for the current order (not from a list or a page): leaves if that order is already cleared.
		shownCurrent = isCurrent() || orderType == OrderType.curOrder && orders == null && extras.getParcelable("order") == null;
		if (orderType == OrderType.newOrder) setTitle("Новый заказ");
		else if (isCurrent()) setTitle("Текущий заказ");
		else if (orderType == OrderType.curOrder) setTitle("Последний заказ");
		else setTitle(orderType == OrderType.preOrder ? "Предварительный заказ" : "Свободный заказ");
		Button left = (Button) findViewById(R.id.left), right = (Button) findViewById(R.id.right);
		// Offers and the current order get a blank, disabled left button, so it cannot be used to
		// leave them.
		left.setText(orderType == OrderType.newOrder || isCurrent() ? "" : "Назад");
		left.setEnabled(!left.getText().toString().isEmpty());
		right.setText(orderType == OrderType.newOrder ? "" : "Карта");
		right.setEnabled(orderType != OrderType.newOrder);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		refresh();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An offer screen answers every key through isHandledKey and never reaches the Back
		// handling below.
		if (orderType == OrderType.newOrder) return isHandledKey(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK && !isCurrent() && orders != null) {
			// Back to the list the order came from, at the same row.
			Bundle b = new Bundle();
			b.putParcelableArray("orderspos", orders);
			b.putSerializable("type", orderType);
			if (parkingName != null) b.putString("parkingName", parkingName);
			// The saved "position" returns the list to the row the order was picked from, or to 0
			// if none was given.
			b.putInt("position", getIntent().getIntExtra("position", 0));
			showWindow(this, OrdersWin.class, b);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void openParkings() {
		// The current order is the home screen: the parking screen would send the driver back here.
		if (!isCurrent()) super.openParkings();
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		// The flag is true only while an offer screen is in front; onPause clears it.
		if (orderType == OrderType.newOrder) NewOrderService.orderScreenShown = true;
		timer = new Timer();
		// The TimerTask runs on the Timer's own thread, so the redraw is posted to the UI thread;
		// the first one comes after 1 s, then one every second.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new SafeRunnable() { @Override public void execute() { refresh(); } });
			}
		}, 1000, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		instance = null;
		if (orderType == OrderType.newOrder) NewOrderService.orderScreenShown = false;
		// Stops the per-second redraws while the screen is not in front.
		timer.cancel();
	}
}

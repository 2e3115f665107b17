/*
 * Presents an incoming order while a looping ringtone plays. onStart copies the orders from the
 * intent and starts a worker thread, which opens the order screen and keeps reopening it until the
 * ring ends. Static fields are shared with other code: clearing running ends the loop,
 * orderScreenShown stops the reopening, and orderSent limits sendOrderAction to one reply per
 * ring. If the ring time runs out while running is still set, a reply with status -1 is sent, free
 * orders are hidden and the parking screen opens with a freeze message. Otherwise the parking
 * screen opens plainly.
 */
package android.taxi.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.activities.OrderWin;
import android.taxi.activities.OrdersWin;
import android.taxi.activities.ParkingsWin;
import android.taxi.activities.WinManager;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.OrderReplyPacket;
import android.taxi.data.OrderPos;
import android.taxi.data.SafeRunnable;
import android.util.Log;

import ru.elite.client.R;

public class NewOrderService extends Service implements Runnable {
	public static Boolean singleOrder;
	/**
	 * Index into orders of the order to show. An out-of-range value falls back to the first order.
	 */
	public static int orderIndex;
	public static Boolean running = false;
	public static boolean orderSent;
	public static Boolean orderScreenShown = false;
	/**
	 * Milliseconds since the current ring began, updated on every loop tick and read by
	 * remainingSeconds.
	 */
	private static long ringElapsed;

	OrderPos[] orders = null;
	MediaPlayer ringtone = null;

	/**
	 * Whole seconds left, truncated: with ringTime 30000 and 12400 ms elapsed, this gives 17600 /
	 * 1000 = 17.
	 */
	public static int remainingSeconds() {
		return (int) ((AppConfig.ringTime - ringElapsed) / 1000);
	}

	/**
	 * Synchronized and guarded by orderSent, so concurrent callers send only one OrderReplyPacket
	 * per ring. runOrderRing resets the flag at the start of each ring.
	 */
	public static synchronized void sendOrderAction(int orderId, byte status) {
		if (!orderSent) {
			OrderReplyPacket r = new OrderReplyPacket(orderId, status);
			TaxiAppController.sendPacket(r);
			orderSent = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	private void showOrder(boolean isOrder) {
		openOrderScreen(isOrder, false);
	}

	/**
	 * Finishes the current activity, then starts one of two screens. For an order it starts
	 * OrderWin for a single order or OrdersWin otherwise, passing the chosen order and all orders.
	 * Otherwise it starts ParkingsWin, with the freeze message when isFreeze is set. Any exception
	 * goes to the server as a log line instead of reaching the ring loop.
	 */
	private void openOrderScreen(boolean isOrder, boolean isFreeze) {
		try {
			WinManager.getCurrentActivity().finish();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// closeAfter is passed to every screen opened here.
			bundle.putBoolean("closeAfter", true);
			if (isOrder) {
				intent.setClass(this, singleOrder ? OrderWin.class : OrdersWin.class);
				try {
					bundle.putParcelable("orderpos", orders[orderIndex]);
				} catch (IndexOutOfBoundsException e) {
					bundle.putParcelable("orderpos", orders[0]);
				}
				bundle.putParcelableArray("orderspos", orders);
				bundle.putSerializable("type", OrdersWin.OrderType.newOrder);
			} else {
				if (isFreeze) bundle.putString("error", "Вы заморожены.");
				intent.setClass(this, ParkingsWin.class);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
			ConnectionManager.sendLogToServer(e.getMessage());
		}
	}

	public void runOrderRing() {
		MediaPlayer ringtone;
		// Reset for each ring so that this ring can send its own reply.
		orderSent = false;
		singleOrder = orders.length == 1;
		// elapsedRealtime is monotonic, so the timeout does not shift when the wall clock changes.
		long started = SystemClock.elapsedRealtime();
		ringtone = MediaPlayer.create(this, R.raw.ringin);
		ringtone.setLooping(true);
		ringtone.start();
		SoundService.playing = true;
		showOrder(true);
		// Checks every 500 ms. While the ring runs and orderScreenShown is not set, the order screen
		// is reopened on each tick so it stays in front. The loop ends when running is cleared or the
		// time is up.
		do {
			SystemClock.sleep(500);
			if (running && !orderScreenShown) showOrder(true);
			ringElapsed = SystemClock.elapsedRealtime() - started;
		} while (running && ringElapsed < AppConfig.ringTime);
		ringtone.stop();
		ringtone.release();
		SoundService.playing = false;
		ringElapsed = SystemClock.elapsedRealtime() - started;
		// Elapsed time is measured again after the ringtone stops. The order counts as timed out
		// only when running is still set and the full ring time has passed: with ringTime 30000,
		// running true and 30200 ms elapsed, the else branch runs.
		if (!running || ringElapsed < AppConfig.ringTime) {
			showOrder(false);
		} else {
			// Status -1 goes out only if no reply was sent during the ring, because
			// sendOrderAction checks orderSent.
			sendOrderAction(orders[0].order.priority, (byte) -1);
			AppConfig.setShowFreeOrder(false);
			// Cleared so that a later onStart can begin a new ring.
			running = false;
			openOrderScreen(false, true);
		}
		stopSelf();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// While a ring is in progress, further starts are ignored, so a second start does not
		// create another thread or ringtone.
		if (!running) {
			Parcelable[] parcelables = intent.getParcelableArrayExtra("orderspos");
			if (parcelables != null) {
				orders = new OrderPos[parcelables.length];
				for (int i = 0; i < parcelables.length; i++)
					orders[i] = (OrderPos) parcelables[i];
			}
			// Set on the calling thread before the worker starts, so the loop condition already
			// sees true.
			running = true;
			Thread thread = new Thread(this);
			thread.setName("NewOrderService");
			thread.start();
		}
	}

	@Override
	public void run() {
		try {
			runOrderRing();
		} catch (Exception e) {
			Log.e(SafeRunnable.class.getSimpleName(), "runUnsafe() in SafeRunnable error:", e);
			ConnectionManager.reportExceptionWithMessage(e, "runUnsafe() in SafeRunnable error:\n");
		}
	}
}

/*
 * Main menu that routes each button to another window and hosts a panic alarm. Most buttons set
 * target and fall through to the one showWindow call at the end, while the rest handle themselves
 * and return. The alarm button starts a countdown: a Timer relabels the back button once a second
 * on the UI thread. During the countdown, pressing back sends the alarm. A countdown of -1 means
 * none is running, and cancelAlarm restores both labels.
 */
package android.taxi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.data.SafeRunnable;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.util.LayoutUtils;
import android.taxi.util.Utils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.directions.GpsFix;

import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONAware;

import ru.elite.client.R;

public class MainMenuWin extends WinManager implements View.OnClickListener {

	Timer alarmTimer;
	/**
	 * -1 means idle; 0 to 3 are the seconds shown while armed.
	 */
	int countdown = -1;

	private void cancelAlarm() {
		countdown = -1;
		// A cancelled Timer can't be reused, which is why each arming creates a new one.
		alarmTimer.cancel();
		((Button) findViewById(R.id.back)).setText("Назад");
		((Button) findViewById(R.id.alarm)).setText("Тревога");
	}

	private void startAlarmCountdown() {
		((Button) findViewById(R.id.back)).setText("Тревога (3)");
		((Button) findViewById(R.id.alarm)).setText("<- Отмена");
	}

	@Override
	public void onClick(View v) {
		Class<?> target = null;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.settings:
			if(ParkingsWin.status != null && 
					(ParkingsWin.status.assignedParkNo != -1 ||
							ParkingsWin.status.parkNo != -1)) {
				// Settings are blocked while the driver is registered at, or assigned to, a
				// parking, which shows as either number being other than -1.
				showDialog("Нельзя изменять настройки пока отмечены на стоянке или во время выполнения заказа!",-1, (byte)1);
				return;
			}
			target = SettingsWin.class;
			break;
		case R.id.back:
			// While armed, back is the send button: pressing it cancels the countdown and sends
			// the alarm at once.
			if (countdown > -1) {
				cancelAlarm();
				ConnectionManager.sendAlarm();
				Toast.makeText(this, "Сообщение тревога отправлено!",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				target = ParkingsWin.class;
			}
			break;
		case R.id.alarm:
			if (countdown > -1)
				cancelAlarm();
			else {
				startAlarmCountdown();
				countdown = 3;
				alarmTimer = new Timer();
				alarmTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new SafeRunnable() {
							@Override
							public void execute() {
								try {
									((Button) findViewById(R.id.back)).setText("Тревога ("
											+ countdown + ")");
									// Trace: ticks at 0, 1, 2 and 3 seconds show 3, 2, 1 and 0; on
									// the 0 tick, cancelAlarm sets -1, which is forced back to 0
									// so the decrement ends at -1, disarmed without sending.
									if (countdown <= 0) {
										cancelAlarm();
										countdown = 0;
									}
									countdown--;
								} catch (Exception e) {
									ConnectionManager.reportException(e);
								}
							}
						});
					}
				}, 0, 1000);
			}
			return;
		case R.id.taxometr:
			target = TaxometrWin.class;
			break;
		case R.id.news:
			target = WebBrowserWin.class;
			break;
		case R.id.lastOrder:
			bundle = new Bundle();
			bundle.putByte("parkingId", (byte) -1);
			bundle.putSerializable("type", OrdersWin.OrderType.curOrder);
			showWindow(this, OrdersWin.class, bundle);
			return;
		case R.id.preOrders:
			bundle = new Bundle();
			bundle.putByte("parkingId", (byte) -1);
			bundle.putSerializable("type", OrdersWin.OrderType.preOrder);
			showWindow(this, OrdersWin.class, bundle);
			return;
		case R.id.registerGps:
			// Register on a parking by the current GPS position
			GpsFix fix = TaxiAppController.validCoord;
			// Without a valid fix the data carries no point; with one it holds point as [lat,
			// lon].
			JSONAware gpsBody = fix == null ? Utils.jsonObject() : Utils.jsonObject("point", Utils.jsonArray(fix.lat, fix.lon));
			String jsonText = Utils.jsonObject("action", "registerGps", "data", gpsBody).toJSONString();
			ConnectionManager.getInstance().sendPacket(new TextMessagePacket(0, AppConfig.callId, jsonText, 0));
			showWindow(this, ParkingsWin.class);
			TaxiAppController.showMessage("Регистрация на стоянке по GPS");
			return;
		case R.id.exit:
			// A parkNo of -1 or 0 counts as not parked, so exit needs no confirmation; otherwise
			// the user must confirm, because leaving removes them from the parking.
			if(TaxiAppController.parkNo == -1 || TaxiAppController.parkNo == 0) {
				TaxiAppController.stop(this);
				finish();
			} else {
				final Activity activity = this;
				new AlertDialog.Builder(this)
				.setMessage("Действительно выйти? (при выходе вы будете сняты со стоянки)")
				.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				})
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TaxiAppController.stop(activity);
						finish();
					}
				}).show();
			}
			return;
		default:
			return;
		}
		showWindow(this, target);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenu);
		
        LinearLayout tableLayout = (LinearLayout) findViewById(R.id.menuTable);
        LayoutUtils.setupMenu(tableLayout, this, true);
		
		setTitle("Главное меню");
		((Button) findViewById(R.id.news))
				.setText("Портал водителей\n" + AppConfig.lastNewsDate);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A running countdown ends as at expiry, so no alarm is left armed.
		if (countdown > -1)
			cancelAlarm();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

/*
 * Runs the taxi meter screen, where two buttons start, pause, resume or finish a trip or raise an
 * alarm, and each button's meaning is set by TripState. The meter is a static Taxometer session
 * shared between window instances. startTrip builds it on the MainService serial executor, and
 * onCreate can rebuild it from a pendingRestore snapshot. A Timer started in onResume calls
 * updateStatus every second. Each call refreshes the cost, time, distance and tariff labels on the
 * UI thread, saves a last-trip snapshot now and then, and grades GPS quality for the title and
 * style. Trip start and trip end are reported as packets queued on ResendQueue.
 */
package android.taxi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.taxi.AppConfig;
import android.taxi.GpsTracker;
import android.taxi.OrderManager;
import android.taxi.TaxiAppController;
import android.taxi.TaxometerSounds;
import android.taxi.events.order.TripEndPacket;
import android.taxi.events.order.TripInfoPacket;
import android.taxi.events.order.LastTripPacket;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.data.Order;
import android.taxi.data.RouteSegment;
import android.taxi.data.SafeRunnable;
import android.taxi.log.Logger;
import android.taxi.meter.TariffRegistry;
import android.taxi.meter.Taxometer;
import android.taxi.net.ConnectionManager;
import android.taxi.net.ResendQueue;
import android.taxi.util.LayoutUtils;
import android.taxi.util.NumberText;
import android.taxi.services.MainService;
import android.taxi.services.TaxometerService;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.directions.GpsFix;
import app.directions.ParamMap;
import app.directions.Utils;
import app.json.JsonPath;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

import ru.elite.client.R;

public class TaxometrWin extends WinManager implements View.OnClickListener {

	/**
	 * One label for each quality grade 0 to 3 computed in updateStatus, so the array must keep
	 * exactly four entries in this order.
	 */
	public static final String[] gpsQualityLabels = { "НЕТ", "ПЛОХ", "СРЕД",
			"ХОР" };
	/**
	 * Seconds between on-top checks handed to TaxometerService. onCreate sets it from the route's
	 * "a" key, and static callers read it through getCheckIntervalSec.
	 */
	private int stateQueryIntervalSec = 1;
	/**
	 * Replaced by startTrip on the serial executor and by the restore in onCreate, and read from
	 * the UI and timer threads, which is why it is volatile.
	 */
	private static volatile Taxometer session = Taxometer.getInstance();
	private final Utils utils = Utils.getInstance();
	public final String logTag = getClass().getSimpleName();
	/**
	 * Set only when the route JSON has "a" equal to 1. It then shows the big logo instead of the
	 * money panels and skips the amount sound at trip end.
	 */
	private boolean isFixedPriceTrip = false;
	/**
	 * Set true in onCreate and onResume and false in onPause and onStop. isRunning reads it
	 * through instance.
	 */
	private volatile boolean isActive = false;
	/**
	 * Base weight of the main layout, to which computeWeightSum adds the weights of visible
	 * optional rows.
	 */
	private float screenBaseWeightSum = 9.0F;
	/**
	 * Right button text in the NEW state. onCreate replaces the default before the first display.
	 */
	private String startLabel = "Начать";
	/**
	 * Snapshot of an interrupted trip, filled outside this class. onCreate consumes it once and
	 * then clears it.
	 */
	public static LastTripPacket pendingRestore;
	/**
	 * Wall-clock time before which the waypoint button stays disabled. It is static so it survives
	 * window re-creation. It is pushed 60 s ahead (15 s on test calls) at trip start and on every
	 * mark.
	 */
	private static long waypointEnableTime = System.currentTimeMillis();
	/**
	 * Last window created. Unlike currentInstance, it is not checked against the foreground
	 * activity.
	 */
	private static volatile TaxometrWin instance;
	/**
	 * Selects button labels, panel visibility and the action of each button in onClick. It is
	 * changed only through setState, so labels and panels stay in step with it.
	 */
	private TripState tripState = TripState.NEW;
	TextView clientLabel;
	TextView costValueLabel;
	Button leftButton;
	Button rightButton;
	LinearLayout pauseLayout;
	LinearLayout amountLayout;
	TextView messageLabel;
	LinearLayout tariffInfoField;
	ImageView bigImage;
	Timer timer;
	/**
	 * Seconds left in the alarm countdown. alarmTask lowers it once per tick.
	 */
	int alarmCountdown;
	/**
	 * Guarded by the class lock of its synchronized accessors. A value set while no window exists
	 * is applied later in onCreate.
	 */
	private static boolean waypointsVisible;

	/**
	 * Example: with only labelInfo visible among the optional rows, the main sum is 9 + 2 = 11,
	 * the tariff block gets 2 + 2 = 4, and the pause, message and image views each get 4 + 4 = 8.
	 */
	private void updateLayoutWeights() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.widget41);
		final float weightSum = computeWeightSum();
		layout.setWeightSum(weightSum);

		LinearLayout tariffContainer = (LinearLayout) findViewById(R.id.tariffInfoField);
		float tariffWeight = computeTariffWeight();
		tariffContainer.setWeightSum(tariffWeight);
		setViewWeight(R.id.tariffInfoField, tariffWeight);
		float messageWeight = tariffWeight + 4.0F;
		setViewWeight(R.id.pauseLabel, messageWeight);
		setViewWeight(R.id.messageLabel, messageWeight);
		setViewWeight(R.id.bigImage, messageWeight);
	}

	/**
	 * The pause panel shows only in PAUSE. Otherwise either the money and tariff panels (metered
	 * trip) or the big logo (fixed price) show. The message label is hidden every time, which is
	 * how a message from showMessage disappears once the buttons are relabelled.
	 */
	private void updatePanels() {
		boolean pauseVisible = tripState == TripState.PAUSE;
		pauseLayout.setVisibility(visibilityFor(pauseVisible));

		boolean showMoney = !pauseVisible && !isFixedPriceTrip;
		boolean showLogo = !pauseVisible && isFixedPriceTrip;
		amountLayout.setVisibility(visibilityFor(showMoney));
		tariffInfoField.setVisibility(visibilityFor(showMoney));
		bigImage.setVisibility(visibilityFor(showLogo));
		messageLabel.setVisibility(View.GONE);
	}

	/**
	 * Returns null unless WinManager's current activity is this window type, so static callers act
	 * only on the window that is in front.
	 */
	private static TaxometrWin currentInstance() {
		final Activity activity = WinManager.getCurrentActivity();
		return activity instanceof TaxometrWin ? (TaxometrWin) activity : null;
	}

	/**
	 * Returns early when the layout has no waypoints label. The mark button is re-checked against
	 * waypointEnableTime on every refresh, so it re-enables on the first update after the delay
	 * expires.
	 */
	private void updateWaypointsLabel() {
		TextView waypointsLabel = (TextView) this
				.findViewById(R.id.waypointsLabel);
		if (waypointsLabel == null) {
			return;
		}
		// Locale.US keeps the number format independent of the device locale, and %.0f rounds the
		// stay charge to whole units.
		waypointsLabel.setText(String.format(Locale.US,
				"Заездов: %d, Ожидание %.0f р.", getWaypointCount(),
				getSession().getStayCharge()));
		Button markButton = (Button) findViewById(R.id.mark_waypoint);
		markButton.setEnabled(waypointEnableTime <= System.currentTimeMillis());
		final Order order = OrderManager.getOrder();
		String clientLabelTxt = "";
		if (order != null) {
			clientLabelTxt += "Клиент: " + order.fromAddress;
		} else {
			clientLabelTxt = "Свободная посадка";
		}
		clientLabelTxt += " / " + getSession().getElapsedSeconds();
		clientLabel.setText(clientLabelTxt);
	}

	/**
	 * Each tariff's name is the "name" entry of its parsed display label. A single tariff starts
	 * at once with no dialog; otherwise the tapped index starts the trip. The choose-tariff sound
	 * plays immediately in both cases, before any dialog choice is made.
	 */
	private void chooseTariff() {
		final List<RouteSegment> tariffs = TariffRegistry.getActiveTariffs();
		final String[] tariffNames = new String[tariffs.size()];
		for (int i = 0; i < tariffs.size(); i++) {

			Map<?, ?> tariffParams = utils.parseTransform((tariffs
					.get(i)).getDisplayLabel());
			String tariffName = (String) tariffParams.get("name");
			tariffNames[i] = tariffName;
		}

		if (tariffs.size() == 1) {
			selectTariff(tariffs, tariffNames, 0);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon_syktyvkar_dialog);
			builder.setTitle("Выберите тариф:");
			builder.setItems(tariffNames,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							selectTariff(tariffs, tariffNames, id);
						}
					});
			builder.create().show();
		}

		TaxometerSounds.playChooseTariffSound(this);
	}

	/**
	 * Rounds the session cost to the AppConfig.taxRound step, then to an int. Example: a cost of
	 * 137.4 with step 5 gives 137.4 / 5 = 27.48, which rounds to 27, times 5 = 135.
	 */
	private int roundedCost() {
		return Math.round(roundToStep((float) getSession().getTotalCost(),
				AppConfig.taxRound));
	}

	/**
	 * Math.round rounds halves up, so with step 5 a value of 12.5 gives 2.5, which rounds to 3,
	 * times 5 = 15.
	 */
	private float roundToStep(float value, float step) {
		return Math.round(value / step) * step;
	}

	// Takes pairs of (view id, weight) and sums the weights of visible views
	private int sumVisibleWeights(int... ids) {
		// A zero currentId means the next argument is read as a view id; otherwise it is read as
		// that view's weight and the pair is closed. Example: (waypointsLabel, 1, labelInfo, 2)
		// with only labelInfo visible sums to 2. An unpaired trailing id adds nothing.
		int sum = 0;
		int currentId = 0;
		for (int candidate : ids) {
			if (currentId == 0) {
				currentId = candidate;
			} else {
				if (isViewVisible(currentId)) {
					sum += candidate;
				}
				currentId = 0;
			}
		}
		return sum;
	}

	/**
	 * The view's layout params must be LinearLayout.LayoutParams, otherwise the cast throws.
	 */
	private void setViewWeight(int viewId, float weight) {
		View target = findViewById(viewId);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target.getLayoutParams();
		params.weight = weight;
		target.setLayoutParams(params);
	}

	/**
	 * Every state change passes through here, so button labels and panels (via updatePanels)
	 * refresh together.
	 */
	private void setState(TripState tripState) {
		this.tripState = tripState;
		updateButtonLabels();
	}

	/**
	 * The first serial task creates a fresh session for the tariff, resets it and seeds it with
	 * the current GPS coordinate. A second task, queued from inside the first, runs after whatever
	 * that work queued and then switches to the UI thread to enter STARTED and report the start.
	 * The meter service is started at once on the calling thread, before the session exists.
	 */
	private void startTrip(final RouteSegment tariff) {

		MainService.executeSerial(new SafeRunnable() {
			@Override
			public void execute() {
				session = Taxometer.createFor(tariff);
				session.reset();
				session.addPosition(TaxiAppController.gpsCoord);
				MainService.executeSerial(new SafeRunnable() {
					@Override
					public void execute() {
						TaxometrWin.this.runOnUiThread(new SafeRunnable() {
							@Override
							public void execute() {
								waypointEnableTime = System.currentTimeMillis()
										+ 60000L;
								if (AppConfig.isTestCall()) {
									waypointEnableTime = System
											.currentTimeMillis() + 15000L;
								}
								setState(TripState.STARTED);
								String clientLabelTxt = "";
								final Order order = OrderManager.getOrder();
								if (order != null) {
									clientLabelTxt += "Клиент: " + order.fromAddress;
								} else {
									clientLabelTxt = "Свободная посадка";
								}
								clientLabel.setText(clientLabelTxt);
								updateCostLabel();
								updateTariffLabels();

								int timestamp = (int) (System
										.currentTimeMillis() / 1000L);
								// A missing valid coordinate is reported as 0, 0.
								double latitude = TaxiAppController.validCoord == null ? 0.0D
										: TaxiAppController.validCoord.lat;
								double longitude = TaxiAppController.validCoord == null ? 0.0D
										: TaxiAppController.validCoord.lon;

								ResendQueue
										.addPacket(new TripInfoPacket(
												timestamp,
												tariff.getStart(),
												tariff.getStay(), tariff
														.getKm(), tariff
														.getRouteId(),
												latitude,
												longitude,
												OrderManager.getStatus()));
								// Setting this delays the first snapshot in updateStatus by one
								// full period.
								TaxometrWin.this.lastSendTime = SystemClock
										.elapsedRealtime();
							}
						});
					}
				});
			}
		});

		startMeterService();
	}

	/** Starts the service that feeds the meter its fixes and keeps this window in front. */
	private void startMeterService() {
		// The extra is in milliseconds. For example, an interval of 5 s is sent as 5000.
		Intent taxometerIntent = new Intent(this, TaxometerService.class);
		taxometerIntent.putExtra("onTopCheckTime",
				getCheckIntervalSec() * 1000L);
		this.startService(taxometerIntent);
	}

	/**
	 * The index must be valid for both arrays, which chooseTariff builds at the same size.
	 */
	private void selectTariff(final List<RouteSegment> tariffs,
			String[] tariffNames, int index) {
		Toast.makeText(getApplicationContext(),
				"Выбран тариф \"" + tariffNames[index] + "\"", Toast.LENGTH_SHORT).show();
		final RouteSegment tariff = tariffs.get(index);
		startTrip(tariff);
		TaxometerSounds.playTextSound(this, tariffNames[index]);
	}

	/**
	 * A missing "info_form" key shows an empty label instead of leaving old text.
	 */
	private void showInfoForm(JSONObject routeData) {
		String infoForm = JsonPath.getString(routeData, "info_form");
		if (infoForm == null) {
			infoForm = "";
		}
		TextView infoLabel = (TextView) findViewById(R.id.labelInfo);
		infoLabel.setText(infoForm);
	}

	/**
	 * Views that are INVISIBLE still count because they keep their layout space. A view missing
	 * from the layout counts as not visible.
	 */
	private boolean isViewVisible(int id) {
		View target = findViewById(id);
		return (target != null) && (target.getVisibility() != View.GONE);
	}

	/**
	 * The flag is stored even when no window is in front, so onCreate applies it later. Otherwise
	 * it is applied on the current window's UI thread.
	 */
	public static synchronized void setWaypointsVisible(final boolean visible) {
		waypointsVisible = visible;
		final TaxometrWin host = currentInstance();
		if (host == null) {
			return;
		}

		host.runOnUiThread(new SafeRunnable() {
			@Override
			public void execute() {
				host.setWaypointVisibility(visible);
			}
		});
	}

	private int visibilityFor(boolean show) {
		return show ? View.VISIBLE : View.GONE;
	}

	public static Taxometer getSession() {
		return session;
	}

	/**
	 * Showing or hiding these rows changes both weight sums, so the layout weights are recomputed.
	 */
	private void setWaypointVisibility(boolean active) {
		findViewById(R.id.waypointsLabel).setVisibility(visibilityFor(active));
		findViewById(R.id.mark_waypoint)
				.setVisibility(visibilityFor(active));
		updateLayoutWeights();
	}

	/**
	 * Becomes false after onPause or onStop even though instance stays set.
	 */
	public static boolean isRunning() {
		return (instance != null) && (instance.isActive);
	}

	public static synchronized boolean areWaypointsVisible() {
		return waypointsVisible;
	}

	public static int getWaypointCount() {
		return getSession().getWaypointCount();
	}

	/**
	 * Falls back to 1 s before any window has been created.
	 */
	public static int getCheckIntervalSec() {
		return instance != null ? instance.stateQueryIntervalSec : 1;
	}

	/**
	 * waypointsLabel adds only to the main sum. The other rows add to both this sum and the tariff
	 * weight.
	 */
	private float computeWeightSum() {
		int baseWeight = sumVisibleWeights(new int[] { R.id.waypointsLabel, 1,
				R.id.labelStartUp, 1, R.id.labelKm, 1, R.id.labelInfo, 2 });
		return screenBaseWeightSum + baseWeight;
	}

	private float computeTariffWeight() {
		int extraWeight = sumVisibleWeights(new int[] { R.id.labelStartUp, 1,
				R.id.labelKm, 1, R.id.labelInfo, 2 });
		return 2.0F + extraWeight;
	}

	/**
	 * Must be called while the window is resumed, because the timer is created in onResume,
	 * cancelled in onPause, and java.util.Timer rejects scheduling after cancel. After 15 s,
	 * updateButtonLabels runs updatePanels, which hides the message and restores the panels for
	 * the current state.
	 */
	public void showMessage(String text, String title) {
		messageLabel.setText(title + "\n" + text);
		messageLabel.setVisibility(View.VISIBLE);
		pauseLayout.setVisibility(View.GONE);
		tariffInfoField.setVisibility(View.GONE);
		amountLayout.setVisibility(View.GONE);
		bigImage.setVisibility(View.GONE);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				TaxometrWin.this.runOnUiThread(new SafeRunnable() {
					@Override
					public void execute() {
						TaxometrWin.this.updateButtonLabels();
						TaxometrWin.this.messageLabel.setText("");
					}
				});
			}
		}, 15000L);
	}

	public void setActive(boolean active) {
		isActive = active;
	}

	/**
	 * Ignored while the session reports a started trip. openParkings below does the same.
	 */
	@Override
	protected void openMainMenu() {
		if (session.isStarted()) {
			return;
		}
		super.openMainMenu();
	}

	@Override
	protected void openParkings() {
		if (session.isStarted()) {
			return;
		}
		goBack();
	}

	/**
	 * The ALARM label starts at 3 to match the alarmCountdown value set in onClick. The ticking
	 * task then rewrites it.
	 */
	public void updateButtonLabels() {
		switch (tripState) {
		case NEW:
			leftButton
					.setText(OrderManager.getOrder() != null ? "Назад" : "Стоянки");
			rightButton.setText(startLabel);
			break;
		case STARTED:
			leftButton.setText("Тревога");
			rightButton.setText("Пауза");
			break;
		case PAUSE:
			leftButton.setText("Продолжить");
			rightButton.setText("Закончить");
			break;
		case ALARM:
			leftButton.setText("Отмена ->");
			rightButton.setText("Тревога (3)");
		}

		updatePanels();
	}

	void updateCostLabel() {
		costValueLabel.setText(String.format("%d", roundedCost()));
	}

	/**
	 * Splits total seconds into h:m:s. Example: 3725 s gives 1 h, then (3725 - 3600) / 60 = 2 min,
	 * then 3725 - 3600 - 120 = 5 s.
	 */
	void updateTimeLabel() {

		long totalTime = session.getTotalSeconds();
		int hours = (int) Math.floor(totalTime / 3600L);
		int minutes = (int) Math.floor((totalTime - hours * 3600) / 60L);
		((TextView) findViewById(R.id.FullTimeLabel))
				.setText("Время в пути: " + NumberText.padTwo(hours) + ":"
						+ NumberText.padTwo(minutes) + ":"
						+ NumberText.padTwo((int) (totalTime - hours * 3600)
								- minutes * 60));
	}

	/**
	 * pathLength is in kilometres and is rounded to whole metres before the split. Example:
	 * 12.3456 km gives 12346 m, so 12 km and 346 m are shown.
	 */
	void updateLengthLabel() {
		int lengthMeters = (int) Math.round(session.pathLength * 1000.0D);
		int kilometers = lengthMeters / 1000;
		int meters = lengthMeters % 1000;
		((TextView) findViewById(R.id.LengthLabel))
				.setText("Расстояние: " + kilometers + ","
						+ NumberText.padThree(meters) + " км");
	}

	/**
	 * Tariff amounts are kept in hundredths and divided by 100 for display, so a start fee of
	 * 15000 shows as 150. labelStay is written several times; the last write decides, showing "по
	 * договору" for a paid order and an empty string otherwise. The waypoints label is refreshed
	 * only while it is shown.
	 */
	void updateTariffLabels() {
		String routeName = session.getState();
		if (routeName != null) {
			String nightTag = " / " + routeName;
		}
		String tariffLabel = String
				.format("Тариф: %s%s",
						new Object[] {
								utils.parseTransform(session.tariff
										.getLabelText()).get("name"), "" });

		((TextView) findViewById(R.id.labelTarif)).setText(tariffLabel);
		((TextView) findViewById(R.id.labelStartUp))
				.setText("Посадка: "
						+ NumberText.formatNumber(session.tariff
								.getStart() / 100.0D) + " руб");
		((TextView) findViewById(R.id.labelStay))
				.setText("Стоянка: "
						+ NumberText.formatNumber(session.tariff
								.getStay() / 100.0D) + " руб/ч");
		((TextView) findViewById(R.id.labelKm))
				.setText("Движение: "
						+ NumberText.formatNumber(session.tariff
								.getKm() / 100.0D) + " руб/км");
		((TextView) findViewById(R.id.labelStay))
				.setText("Стоянка: "
						+ NumberText.formatNumber(session.tariff
								.getStay() / 100.0D) + " руб/ч");
		Order order = OrderManager.getOrder();
		String stayLabel = order != null && order.paid ? "по договору" : "";
		((TextView) findViewById(R.id.labelStay)).setText(stayLabel);
		if (areWaypointsVisible()) {
			updateWaypointsLabel();
		}
	}

	/**
	 * elapsedRealtime of the last snapshot save or trip start. It starts at 0, so a restored trip
	 * saves on the first tick.
	 */
	private long lastSendTime = 0;

	/**
	 * Runs every second from the timer thread and also from the waypoint click through the serial
	 * executor. synchronized keeps these calls from interleaving. Labels and snapshots are updated
	 * only while a session exists and is not stopped.
	 */
	protected synchronized void updateStatus() {

		if (session != null && session.state != Taxometer.State.STOP) {

			runOnUiThread(new SafeRunnable() {
				@Override
				public void execute() {
					updateCostLabel();
					updateTimeLabel();
					updateLengthLabel();
					updateTariffLabels();
				}
			});

			// The last-trip snapshot is saved at most once per AppConfig.moneyRememberTime of
			// elapsedRealtime. startTrip sets lastSendTime, so the first save comes one full
			// period after the start.
			if (SystemClock.elapsedRealtime() - lastSendTime > AppConfig.moneyRememberTime) {

				// A missing fix is stored as 0, 0, which the restore in onCreate reads as having
				// no position.
				GpsFix pos = TaxiAppController.getValidCoord();

				double lat = 0.0;
				double lon = 0.0;
				if (pos != null) {
					lat = pos.lat;
					lon = pos.lon;
				}

				// Saved under key 30, the same key onClick deletes when a trip finishes.
				android.taxi.util.PacketStore
						.savePacket((byte) 30, new LastTripPacket(session
								.getTotalCost(), session.pathLength,
								(int) session.getTotalSeconds(),
								session.tariff.getRouteId(),
								lat, lon, session.getState(),
								OrderManager.getStatus()));

				lastSendTime = SystemClock
						.elapsedRealtime();
			}
		}

		// Checked on every tick, as in onResume. When GPS time is invalid, the driver is sent to
		// the parking window with an error message.
		if (!android.taxi.util.Utils.isGpsTimeValid()) {
			runOnUiThread(new Runnable()
		      {
		        @Override
		        public void run()
		        {
		          Bundle bundle = new Bundle();
		          bundle.putString(
		            "error", 
		            "Таксометер деактивирован.\n" + android.taxi.util.Utils.getGpsStatusMessage());

		          WinManager.showWindow(TaxometrWin.this, ParkingsWin.class, bundle);
		        }
		      });
		}

		if (TaxiAppController.location != null) {
			GpsTracker gps = GpsTracker.getInstance();
			GpsTracker.SatelliteCount satCount = gps.getSatelliteCount();
			float accuracy = TaxiAppController.location.getAccuracy();

			// Grade 0 means no valid coordinate, 1 a valid one, 2 accuracy within 25 m, and 3
			// accuracy within 10 m with more than 5 satellites in the fix. Example: 8 m accuracy
			// with 5 satellites is grade 2, because the satellite count must exceed 5.
			int quality = TaxiAppController.hasValidCoord() ? 1 : 0;
			if ((TaxiAppController.hasValidCoord()) && (accuracy <= 25.0F)) {
				quality = 2;
			}
			if ((TaxiAppController.hasValidCoord()) && (accuracy <= 10.0F)
					&& (satCount.usedInFix > 5)) {
				quality = 3;
			}
			setTitle(String.format(Locale.US,
					"GPS Точн: %.1f м, Сп: %d/%d [%s]", accuracy,
					satCount.usedInFix, satCount.total,
					gpsQualityLabels[quality]));

			switch (quality) {
			case 0:
			case 1:
				setErrorStyle();
				break;
			case 2:
				setWarningStyle();
				break;
			case 3:
				setNormalStyle();
			}
		} else {
			// With no location at all, the error style is used without any satellite figures.
			setErrorStyle();
			setTitle("Нет сигнала от спутников");
		}
	}

	protected void goBack() {
		if (OrderManager.hasOrder()) {
			OrderManager.openOrderWin();
		} else {
			WinManager.showWindow(this, ParkingsWin.class);
		}
	}

	/**
	 * The outcome depends on the current state. NEW: left goes back, right chooses a tariff.
	 * STARTED: left arms the alarm, right pauses. PAUSE: left resumes, right finishes. ALARM:
	 * either button cancels the countdown, and right also sends the alarm. Only pause and resume
	 * break out to the final setState; every other path returns.
	 */
	@Override
	public void onClick(View v) {

		TripState newState;

		final int id = v.getId();

		switch (tripState) {
		case NEW:
			if (id == R.id.left) {
				goBack();
			} else if (id == R.id.right) {
				chooseTariff();
			}
			return;
		case STARTED:
			if (id == R.id.left) {
				setState(TripState.ALARM);

				// The task fires at once and then every second, showing 3, 2, 1 and 0. At 0 it
				// returns to STARTED and cancels itself, so the alarm window lasts about 3 s.
				// After that, the right button pauses again.
				this.alarmCountdown = 3;

				alarmTask = new TimerTask() {
					@Override
					public void run() {
						TaxometrWin.this.runOnUiThread(new SafeRunnable() {
							@Override
							public void execute() {
								try {
									rightButton.setText("Тревога ("
											+ alarmCountdown + ")");

									if (alarmCountdown <= 0) {
										setState(TripState.STARTED);

										if (alarmTask != null) {
											alarmTask.cancel();
											alarmTask = null;
										}
									}

									alarmCountdown -= 1;
								} catch (Exception e) {
									ConnectionManager.reportException(e);
								}
							}
						});

					}
				};

				timer.schedule(alarmTask, 0L, 1000L);
				return;
			}
			if (id == R.id.right) {
				session.pause();
				newState = TripState.PAUSE;
				break;
			}
			return;

		case PAUSE:
			if (id == R.id.left) {
				session.resume();

				newState = TripState.STARTED;
				break;
			}
			if (id == R.id.right) {
				// The session is stopped before the cost and tariff labels refresh, so they show
				// the final figures.
				setState(TripState.NEW);

				session.stop();

				updateCostLabel();
				updateTariffLabels();

				int status = 1;

				// A finished trip is reported with status 2 only when it is both shorter than
				// AppConfig.shortTripSeconds seconds and shorter than AppConfig.shortTripMeters metres.
				// Otherwise it gets status 1, and only status 1 resets the order.
				if (session.getTotalSeconds() < AppConfig.shortTripSeconds
						&& (int) (session.pathLength * 1000D) < AppConfig.shortTripMeters) {
					status = 2;
				}

				// The cost summary and elapsed seconds are sent as a text message only when a
				// summary exists.
				String tid = getSession().getCostSummary();
				if (tid != null) {
					String msg = tid + " | " + getSession().getElapsedSeconds();

					ConnectionManager.getInstance().sendPacket(new TextMessagePacket(-1, AppConfig.callId, msg, 0));
				}

				// Duration in seconds, rounded cost, distance in metres, completion status and
				// order status, queued so the end report is resent if delivery fails.
				ResendQueue.addPacket(
						new TripEndPacket((int) session.getTotalSeconds(),
								roundedCost(),
								(int) (session.pathLength * 1000D), (byte) status,
								OrderManager.getStatus()));
				String logMsg;
				if (status == 1) {
					OrderManager.reset(true);
					logMsg = "Поездка завершена успешно.";
				} else {
					logMsg = "Поездка завершена НЕ успешно.";
				}
				Logger.log(logMsg);
				// Removing the snapshot keeps a finished trip from being restored later.
				android.taxi.util.PacketStore
						.deletePacket((byte) 30);
				if (!isFixedPriceTrip) {
					TaxometerSounds.playAmount(this, roundedCost(),
							getWaypointCount());
				}
				if (isFixedPriceTrip) {
				}
			}
			return;

		// Any tap during the countdown cancels it first, so the alarm fires only on a deliberate
		// right tap.
		case ALARM:
			if (alarmTask != null) {
				alarmTask.cancel();
				alarmTask = null;
			}

			setState(TripState.STARTED);

			if (id == R.id.left) {
				return;
			} else if (id == R.id.right) {
				ConnectionManager.sendAlarm();
				Toast.makeText(this, "Сообщение тревога отправлено!", Toast.LENGTH_LONG).show();
			}
			return;
		default:
			return;
		}
		setState(newState);
	}

	/**
	 * Non-null only while an alarm countdown is running. Cleared on expiry and on any tap in
	 * ALARM.
	 */
	TimerTask alarmTask = null;

	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		Log.i(this.logTag, "onCreate()");
		instance = this;
		setActive(true);
		super.onCreate(savedInstanceState);
		JSONObject routeData = OrderManager.getRouteJson();
		Float fixedTariffFlag = JsonPath.getFloat(routeData, "a");
		// isFixedPriceTrip needs "a" to be exactly 1. The query interval below switches on the key
		// merely being present, so a value of 0 still picks taxometerShowTimeFix.
		if ((fixedTariffFlag != null)
				&& (fixedTariffFlag.floatValue() == 1.0F)) {
			this.isFixedPriceTrip = true;
		}
		this.stateQueryIntervalSec = (fixedTariffFlag != null ? AppConfig.taxometerShowTimeFix
				: AppConfig.taxometerShowTimeTax);
		setContentView(R.layout.taxometer_univ_sykt);
		findViewById(R.id.labelInfo).setVisibility(View.VISIBLE);
		if (AppConfig.isTestCall()) {
			findViewById(R.id.labelStartUp).setVisibility(View.VISIBLE);
			findViewById(R.id.labelKm).setVisibility(View.VISIBLE);
		}
		updateLayoutWeights();
		if (areWaypointsVisible()) {
			setWaypointVisibility(true);
		}

		findViewById(R.id.mark_waypoint).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setEnabled(false);
						TaxometrWin.getSession().setEnabled(true);
						TaxometrWin.waypointEnableTime = System
								.currentTimeMillis() + 60000L;
						if (AppConfig.isTestCall()) {
							TaxometrWin.waypointEnableTime = System
									.currentTimeMillis() + 15000L;
						}

						TaxometrWin.getSession()
								.getWaitTimer()
								.handleAction(ParamMap.of("action", "enable", "position", TaxiAppController.getValidCoord()));

						MainService.executeSerial(new SafeRunnable() {
							@Override
							public void execute() {
								TaxometrWin.this.updateStatus();
							}
						});
						TaxometerSounds.playArrivalSound(TaxometrWin.this);
					}
				});
		((ImageView) findViewById(R.id.LogoImage))
				.setImageResource(AppConfig.getSelectedTheme().logoFor(
						AppConfig.getCityId()));

		LayoutUtils.keepScreenOn(this);
		leftButton = ((Button) findViewById(R.id.left));
		rightButton = ((Button) findViewById(R.id.right));
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		if (OrderManager.hasOrder()) {
			leftButton.setText("Назад");
		}
		clientLabel = ((TextView) findViewById(R.id.clientLabel));

		costValueLabel = ((TextView) findViewById(R.id.costValueLabel));
		pauseLayout = ((LinearLayout) findViewById(R.id.pauseLabel));
		amountLayout = ((LinearLayout) findViewById(R.id.amountLayout));
		messageLabel = ((TextView) findViewById(R.id.messageLabel));
		tariffInfoField = ((LinearLayout) findViewById(R.id.tariffInfoField));
		bigImage = ((ImageView) findViewById(R.id.bigImage));
		bigImage.setImageResource(AppConfig.getLogoResId());
		startLabel = "Поехали";
		rightButton.setText(startLabel);
		if (isViewVisible(R.id.labelInfo)) {
			showInfoForm(routeData);
		}
		// If the saved tariff exists, the session is rebuilt paused, with the saved state, the
		// trip time as pause seconds, the cost set on the serial executor, and the distance. A fix
		// is placed at the saved position when one was stored. The session is then resumed and the
		// meter service restarted. Otherwise the trip is reported as ended with status 0 and the
		// saved cost rounded as in roundedCost.
		if (pendingRestore != null) {
			RouteSegment tariff = TariffRegistry
					.findById(pendingRestore.tariffId);
			if (tariff != null) {
				session = Taxometer.createFor(tariff);
				session.reset();
				session.pause();
				session.setState(pendingRestore.savedState);
				session.setPauseSeconds(pendingRestore.tripSeconds);
				// reset() seeds the money on the serial executor: the saved cost is set after it.
				final Taxometer restored = session;
				final double cost = pendingRestore.cost;
				MainService.executeSerial(new SafeRunnable() {
					@Override
					public void execute() {
						restored.setMoney(cost);
					}
				});
				session.pathLength = pendingRestore.distanceKm;
				GpsFix near = new GpsFix();
				boolean hasPosition = (pendingRestore.latitude != 0.0D)
						&& (pendingRestore.longitude != 0.0D);
				if (hasPosition) {
					near.lat = pendingRestore.latitude;
					near.lon = pendingRestore.longitude;
					near.accuracy = 1.0F;
					// The speed is set just above AppConfig.speedThreshold. When no position was
					// saved, the fix stays empty and waiting is set false.
					near.speed = (short) (1.0D + AppConfig.speedThreshold);
				}
				session.resume();
				session.addPosition(near);
				session.waiting = hasPosition;
				OrderManager.setStatus(pendingRestore.status);
				startMeterService();
			} else {
				int cost = Math.round(roundToStep(
						(float) pendingRestore.cost, AppConfig.taxRound));

				ResendQueue.addPacket(new TripEndPacket(
						pendingRestore.tripSeconds, cost, (int) (pendingRestore.distanceKm * 1000D), (byte) 0, pendingRestore.status));
			}
			// Cleared on both branches, so a snapshot is restored at most once.
			pendingRestore = null;
		}

		// Maps the session state to this window's state: STOP to NEW, PAUSE to PAUSE, and EDEM or
		// STOIM to STARTED. With no session, the window starts in NEW.
		if (session != null) {
			switch (session.state) {
			case STOP:
				setState(TripState.NEW);
				break;
			case PAUSE:
				setState(TripState.PAUSE);
				break;
			case EDEM:
			case STOIM:
				setState(TripState.STARTED);
				break;

			}
		} else {
			setState(TripState.NEW);
		}

		setTitle("Таксометр");
	}

	/**
	 * timer is null before the first onResume, so a failed cancel is ignored. Cancelling also
	 * kills the alarm countdown and any pending message reset.
	 */
	@Override
	public void onPause() {
		Log.i(this.logTag, "onPause()");
		try {
			this.timer.cancel();
		} catch (Exception ignored) {
		}
		// The alarm countdown dies with the timer, so it ends as at expiry.
		if (tripState == TripState.ALARM)
			setState(TripState.STARTED);
		setActive(false);
		super.onPause();
	}

	/**
	 * A new Timer is made on every resume because a cancelled one cannot be reused. The first tick
	 * comes after 1 s. The GPS check does not return, so the timer starts even while the parking
	 * window opens.
	 */
	@Override
	public void onResume() {
		Log.i(this.logTag, "onResume()");
		super.onResume();
		setActive(true);
		if (!android.taxi.util.Utils.isGpsTimeValid()) {

		      Bundle bundle = new Bundle();
		      bundle.putString(
		        "error", 
		        "Таксометер деактивирован.\n" + android.taxi.util.Utils.getGpsStatusMessage());

		      WinManager.showWindow(this, ParkingsWin.class, bundle);
		}
		this.timer = new Timer();
		this.timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				TaxometrWin.this.updateStatus();
			}
		}, 1000L, 1000L);
	}

	@Override
	protected void onStop() {
		Log.i(this.logTag, "onStop()");
		setActive(false);
		super.onStop();
	}

	/**
	 * NEW is the state before the trip and after finishing, and ALARM is the short countdown
	 * entered from STARTED.
	 */
	private static enum TripState {
		NEW, STARTED, PAUSE, ALARM;
	}

}

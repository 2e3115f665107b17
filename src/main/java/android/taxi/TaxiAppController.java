/*
 * Acts as the static hub of the taxi client. start launches the two services, picks a server,
 * starts GPS, replays cached packets from PacketStore, schedules the periodic coordinate report,
 * restores a saved taximeter trip and accepted order, and then connects or opens settings.
 * Incoming packets go through handlePacket, which acknowledges those with a nonzero id and
 * dispatches on packetType to windows, registries and AppConfig, saving several types back to
 * PacketStore so the next start can replay them. Server time is the base captured from the login
 * reply plus elapsed uptime, and GPS fixes from updateGpsCoord are age-gated by getValidCoord
 * before sendPeriodicUpdate uses them.
 */
package android.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.taxi.activities.CarListWin;
import android.taxi.activities.MessagesHistoryWin;
import android.taxi.activities.OrderWin;
import android.taxi.activities.OrdersWin;
import android.taxi.activities.ParkingsWin;
import android.taxi.activities.SettingsWin;
import android.taxi.activities.StandartMessagesWin;
import android.taxi.activities.StartShiftWin;
import android.taxi.activities.TaxometrWin;
import android.taxi.activities.WinManager;
import android.taxi.data.HistoryEntry;
import android.taxi.data.KeyValue;
import android.taxi.data.OrderDetails;
import android.taxi.data.OrderPos;
import android.taxi.data.RouteSegment;
import android.taxi.data.SafeRunnable;
import android.taxi.data.ScoreTable;
import android.taxi.data.ShowParkingsTask;
import android.taxi.data.TimeOfDay;
import android.taxi.data.ToastTask;
import android.taxi.log.Logger;
import android.taxi.meter.TariffRegistry;
import android.taxi.meter.TariffSet;
import android.taxi.meter.Taxometer;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.ChangeTimePacket;
import android.taxi.events.order.CodeListPacket;
import android.taxi.events.order.ConfirmOrdersPacket;
import android.taxi.events.order.EmptyPacket;
import android.taxi.events.order.EntryListPacket;
import android.taxi.events.order.ItemArrayPacket;
import android.taxi.events.order.ItemListPacket;
import android.taxi.events.order.LastTripPacket;
import android.taxi.events.order.NewOrderListPacket;
import android.taxi.events.order.MessageListPacket;
import android.taxi.events.order.OptionsPacket;
import android.taxi.events.order.OrderInfoPacket;
import android.taxi.events.order.OrderListPacket;
import android.taxi.events.order.OrderPosListPacket;
import android.taxi.events.order.OrderPosPacket;
import android.taxi.events.order.Packet;
import android.taxi.events.order.ParkStatusPacket;
import android.taxi.events.order.QueryPacket;
import android.taxi.events.order.RecordListPacket;
import android.taxi.events.order.StandardMessageListPacket;
import android.taxi.events.order.StringPacket;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.events.order.TripStatusPacket;
import android.taxi.events.order.TypedIdPacket;
import android.taxi.services.ConnectivityMonitor;
import android.taxi.services.MainService;
import android.taxi.services.MobileDataTask;
import android.taxi.services.NewOrderService;
import android.taxi.services.ProhibitedAppsChecker;
import android.taxi.services.SoundServiceKx;
import android.taxi.util.LocationChecker;
import android.taxi.util.PacketStore;
import android.taxi.util.UpdateInstaller;
import android.taxi.util.Utils;
import android.util.Log;
import android.widget.Toast;

import app.directions.GpsFix;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TaxiAppController {
	/**
	 * A Handler built with no arguments binds to the looper of the creating thread; start rebuilds
	 * it so toasts and parking-list tasks run on the thread that called start.
	 */
	private static volatile Handler handler = new Handler();
	/**
	 * Server clock in milliseconds at the moment of the last login reply; 0 means the server time
	 * is still unknown and makes getServerTimeAt return 0.
	 */
	public static volatile long serverTimeBase;
	/**
	 * elapsedRealtime value taken together with serverTimeBase, so their difference converts
	 * uptime into server time.
	 */
	public static volatile long elapsedTimeBase;
	public static boolean flag;
	/**
	 * Guards start against a second run until stop clears it.
	 */
	private static volatile boolean started;
	
	public static int parkNo = -1;
	public static int gpsWarningTime;
	/**
	 * Set to false by start and to true by stop.
	 */
	public static volatile boolean stopped = false;

	public static ConnectivityMonitor connectivityMonitor;

	/**
	 * Most recent park status packet (type 8), cleared at every start.
	 */
	public static Packet lastParkStatus;
	/**
	 * Tri-state: null until the first sendPeriodicUpdate, so that first call only records the
	 * state and sends no lost or restored message.
	 */
	public static volatile Boolean gpsAvailable = null;

	/**
	 * One Timer carries both the coordinate report and the mobile data task, so cancelling it in
	 * stop ends both.
	 */
	static Timer timer;
	public static volatile LocationManager locationManager;
	/**
	 * Each listener here is called from updateGpsCoord with the static location field, not with
	 * the GpsFix passed in.
	 */
	static ArrayList<LocationListener> locationListeners;

	/**
	 * Latest fix of any quality; validCoord holds only fixes that passed
	 * Taxometer.isValidLocation.
	 */
	public static GpsFix gpsCoord;
	public static GpsFix validCoord;
	/**
	 * elapsedRealtime of the last valid fix; -1 before the first one, which makes getValidCoord
	 * return null once uptime exceeds coordTimeout.
	 */
	public static long validCoordTime = -1L;
	public static Location location;

	/**
	 * Single checker instance reused by every checkAsync call in this class.
	 */
	public static volatile ProhibitedAppsChecker prohibitedAppsChecker = new ProhibitedAppsChecker();

    /**
     * Вычисляет текущее время сервера
     * @return время в миллисекундах или 0, если время сервера неизвестно
     */
    public static long getServerTime() {
        // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes, so user
        // clock edits do not shift server time.
        return getServerTimeAt(SystemClock.elapsedRealtime());
    }

    /**
     * Shifts the server base by the uptime passed since login: with serverTimeBase 1,000,000 taken
     * at uptime 50,000, a timestamp of 80,000 gives 1,030,000, and a timestamp before the base
     * gives an earlier time.
     */
    public static long getServerTimeAt(long timestamp) {
		if (serverTimeBase != 0) {
			long miliseconds = timestamp - elapsedTimeBase;
			return serverTimeBase + miliseconds;
		}else{
			return 0;
		}
	}

	/**
	 * Removes the GpsTracker singleton that startGps registered and drops the extra listener list
	 * so updateGpsCoord stops calling it.
	 */
	public static void stopLocationUpdates(Activity activity) {
		if (locationManager != null) {

			locationManager.removeUpdates(GpsTracker.getInstance());
		}

		if(locationListeners != null)
			locationListeners = null;
	}

	/**
	 * Инициализирует все компоненты приложения.
	 *
	 * @param mainSvc
	 *            Контекст, из которого запускаются сервисы приложения
	 */
	public static void start(Context mainSvc) {
        // Repeat calls return here until stop resets started.
        if (started) return;
        started = true;

        // Both services are started before any other setup; stop later stops the same two classes.
        mainSvc.startService(new Intent(mainSvc, MainService.class));
        mainSvc.startService(new Intent(mainSvc, SoundServiceKx.class));

        // инициализация
        handler = new Handler();

        // A fresh start discards the park status of a previous run.
        lastParkStatus = null;
        stopped = false;

        // инициализация пакетов
        Packet.ensureRegistered();

		// инициализация соединения
		AppConfig.serverIndex = (int) Math.floor(new Random(System.currentTimeMillis()).nextDouble()
										* AppConfig.getServers().split(";").length);

		// A new monitor is created on each start.
		connectivityMonitor = new ConnectivityMonitor();

		// инициализация GPS
        startGps(mainSvc);

		// инициализация кэша
		android.taxi.net.ResendQueue.loadPackets();
		// Replays stored packets with cache=true; handlePacket returns at once for a null packet
		// and, for options, skips the prohibited-apps check on replay.
		handlePacket(PacketStore.loadPacket((byte) 3), true);
		handlePacket(PacketStore.loadPacket((byte) 36), true);
		handlePacket(PacketStore.loadPacket((byte) 4), true);
		handlePacket(PacketStore.loadPacket((byte) 31), true);
		handlePacket(PacketStore.loadPacket((byte) 18), true);

		// периодическая отсылка координат
        if (timer != null) {
            try {
                timer.cancel();
                timer.purge();
            } catch (Exception e) {
            }
        }
        timer = new Timer();
		// Catching inside run matters because an exception escaping a TimerTask cancels its whole
		// Timer, which would also stop the mobile data task.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					sendPeriodicUpdate();
				} catch (Exception e) {
                    ConnectionManager.reportException(e);
				}
			}
		},
		AppConfig.gpsSendTime * 1000,
		AppConfig.gpsSendTime * 1000);

        // Runs every second on the same timer thread, starting one second after start.
        timer.scheduleAtFixedRate(new MobileDataTask(), 1000, 1000);

		// восстановление последнего показания таксометра
        LastTripPacket ltp = (LastTripPacket) PacketStore.loadPacket((byte) 30);
        // pendingRestore is set before the window opens so the taximeter window can pick up the
        // saved trip.
        if (ltp != null) {
			TaxometrWin.pendingRestore = ltp;
            WinManager.showWindow(mainSvc, TaxometrWin.class);
		}

		// восстановление принятого заказа
		OrderInfoPacket lop = (OrderInfoPacket) PacketStore.loadPacket((byte) 27);
		// The second argument tells OrderManager whether a taximeter trip was restored along with
		// the order.
		if (lop != null) {
			OrderManager.acceptOrder(lop, ltp != null);
        }

		// старт соединения с сервером
		// After the restores, so that a login reply with order id 0 clears the restored order.
		if (AppConfig.callId != 0 && AppConfig.getCityId() != null && !AppConfig.getCityId().equals("")) {
			// Connecting needs a nonzero callId and a non-empty city id; otherwise the settings
			// window opens and no connection is made.
			ConnectionManager.getInstance().connect();
		} else {
			WinManager.showWindow(mainSvc, SettingsWin.class);
		}
    }

	/**
	 * Вывод сообщения на экран.
	 *
	 * @param message
	 *            Сообщение
	 * @param duration
	 *            Продолжительность
	 * @param context
	 *            Контекст, в рамках которого выполняется операция
	 */
	public static void showToast(Context context, final String message, final int duration) {
		// The toast is posted to the shared handler rather than shown directly, so callers on any
		// thread can use this; a null handler or any exception drops the message silently.
		Handler handler = null;
		try {
			 handler = getHandler();
             if (handler != null)
                 handler.post(new ToastTask(context, message, duration));
		} catch (Exception e) {

		}
	}

    public static void resetRegistration(Context context, String oldVersion, String newVersion) {
        // Marks the driver as not registered and removes a downloaded update; the version
        // arguments are not read.
        AppConfig.putString("registered", "0");

        UpdateInstaller.deleteUpdate(context);
    }

    /**
	 * Отправляет пакет на сервер.
	 *
	 * @param packet
	 *            Пакет для отправки
	 */
	public static void sendPacket(Packet packet) {
		// Sends through the ConnectionManager singleton.
		ConnectionManager.getInstance().sendPacket(packet);
	}

	/**
	 * Обрабатывает пакет, полученный от сервера.
	 *
	 * @param packet
	 *            Пакет, полученный от сервера
	 * @param cache
	 *            Пакет взят из кэша
	 */
	public static void handlePacket(Packet packet, boolean cache) {
		// A null packet, such as a cache load that found nothing, is ignored.
		if (packet == null)
			return;

		Logger.log("Подтверждаем пакет, если необходимо");
		// Every packet with a nonzero packetId is answered with a TypedIdPacket carrying its type
		// and id before it is processed, whether it came from the server or from the cache.
		if (packet.packetId != 0)
			ConnectionManager.getInstance().sendPacket(new TypedIdPacket(packet.packetType, packet.packetId));

		Logger.log("Обрабатываем пакет");
		// Types not listed here are acknowledged above and otherwise ignored.
		switch (packet.packetType) {
		case 31:
			Logger.log("Получили список ответов на заказ");
			ScoreTable.setEntries(((EntryListPacket) packet).getEntries());
			// Saved so the next start can replay the list before the server resends it.
			PacketStore.savePacket((byte) 31, packet);
			break;
		case 33:
			Logger.log("Получили свободные заказы");
			// Types 33 and 34 carry the same packet class and differ only in the order type passed
			// to the window.
			OrderPos[] freePositions = ((OrderPosListPacket) packet).getPositions();
			OrdersWin.openOrders(freePositions, OrdersWin.OrderType.freeOrder);
			break;
		case 34:
			Logger.log("Получили предварительные заказы");
			OrderPos[] positions = ((OrderPosListPacket) packet).getPositions();
			OrdersWin.openOrders(positions, OrdersWin.OrderType.preOrder);
			break;
		case 27:
			OrderManager.accept((OrderInfoPacket) packet);
			break;
		case 18:
			Logger.log("Приняли пакет опции");
			OptionsPacket opt = ((OptionsPacket) packet);
            // The options version is compared with AppConfig.changeTime below.
            int timestamp = opt.getOptionsVersion();
            KeyValue[] pairs = opt.getOptions();

			Logger.log("Добавляем опции в кэш таблицу");

            // Clearing first means keys missing from the new packet disappear; a key that appears
            // twice keeps its last value.
            AppConfig.remoteSettings.clear();
			for (int i = 0; i < pairs.length; i++) {
				AppConfig.remoteSettings.put(pairs[i].key, pairs[i].value);
			}

			Logger.log("Записываем опции в реестр");
			// The packet is saved before it is applied; if applying throws, the saved copy is
			// deleted so the failing options are not replayed at the next start.
			PacketStore.savePacket((byte) 18, opt);

			// The session is written only when the version actually changed.
			if (AppConfig.changeTime != timestamp) {
                AppConfig.changeTime = timestamp;

				Logger.log("Записываем новый changeTime.");
                AppConfig.saveSession();
			}


            try {
                AppConfig.applyRemoteSettings();
            }catch(Exception e) {PacketStore.deletePacket((byte) 18);}

            Log.i(TaxiAppController.class.getName(), "Option Packet: fromCache: " + cache);
            // Replayed cached options do not start a check; the login reply schedules one
            // separately.
            if(!cache) {
                ProhibitedAppsChecker.checkAsync(prohibitedAppsChecker);
            }

			break;
		case 36:
			Logger.log("Приняли пакет тарифов 2");
            RecordListPacket rlp = (RecordListPacket) packet;
            // Each tariff is logged, then the registry contents are replaced by the packet's
            // records.
            for(RouteSegment rs: rlp.getRecords()) {
                Log.i(TaxiAppController.class.getSimpleName(), "cache=" + cache + ", tariff=" + rs.toString());
            }
			TariffRegistry.tariffs.clear();
			for (RouteSegment rs : rlp.getRecords()) {
				TariffRegistry.tariffs.add(rs);
			}

			Logger.log("Записываем тарифы в реестр");
			PacketStore.savePacket((byte) 36, packet);
			break;
		case 23:
			Logger.log("Приняли пакет тарифов");
			ItemArrayPacket ot = ((ItemArrayPacket) packet);
			OrderDetails[] tariffs = ot.getItems();
			// The tariff set is cleared before refilling, so repeated type-23 packets do not pile
			// up entries, including the extra local tariff below.
			TariffSet.clearAll();
            OrderDetails tariff;
			for (int i = 0; i < tariffs.length; i++) {
                tariff = tariffs[i];
				TariffSet.add(tariff);
			}

            // With the taximeter enabled, one extra locally built tariff is appended after the
            // server tariffs on every type-23 packet.
            if (AppConfig.taxometerEnabled) {
				//добавляем тестовый тариф для записи поездки
				tariff = new OrderDetails();
				tariff.level = 1;
				tariff.code = 666;
				tariff.comment = "";
				tariff.title = "Loger";
				tariff.name = "Запись поездки";
				tariff.moveRate = 10;
				tariff.startTime = new TimeOfDay(0,0);
				tariff.endTime = new TimeOfDay(23,59);
				tariff.rating = 3;
				tariff.stayRate = 200;
				tariff.boardingFee=60;
				tariff.comment="";
				TariffSet.add(tariff);
            }

			Logger.log("Записываем тарифы в реестр");
			PacketStore.savePacket((byte) 23, ot);
			break;
		case 5:
			Logger.log("Получили сообщение");

			TextMessagePacket text = ((TextMessagePacket) packet);

            // A nonzero standardMessageCode means the text comes from the stored standard messages
            // rather than from the packet.
            String message = text.standardMessageCode == 0 ? text.text :
                    StandartMessagesWin.getMessageText(text.standardMessageCode);

            // служебные сообщения вида @код@параметр
			if (message.startsWith("@") && text.source == -1) {
                String[] parts = message.split("@");
                int mod = -1;
                try {
                    mod = Integer.valueOf(parts[1]);
                } catch (NumberFormatException e) {
                }
                switch (mod) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        OrderManager.reset(false);
                        break;
                    case 3:
                        // Sends the current fix at once, stamped with the server time of when that
                        // fix was taken; nothing is sent when no fresh fix exists.
                        GpsFix gs = getValidCoord();
                        if (gs != null) ConnectionManager.getInstance().sendPacket(new TripStatusPacket(
                                gs, (byte) 0, getServerTimeSecondsAt(validCoordTime)));
                        break;
                    case 4:
                        AppConfig.lastNewsDate = parts[2];
                        AppConfig.saveSession();
                        break;
                    case 5:
                        // If the order sub-state is NotComingAgain or NotComingAgainConfirm it
                        // becomes CallOffOrder; any other sub-state becomes
                        // WaitFor3MinutesDialFailed.
                        OrderWin.setSubState(OrderWin.getSubState() == OrderWin.OrderSubState.NotComingAgain ||
                                OrderWin.getSubState() == OrderWin.OrderSubState.NotComingAgainConfirm ?
                                OrderWin.OrderSubState.CallOffOrder :
                                OrderWin.OrderSubState.WaitFor3MinutesDialFailed);
                        break;
                    case 6:
                        // Parameters "1", "2" and "4" confirm a pending on-place, not-coming or
                        // not-coming-again state, each only when the order window is in that
                        // matching sub-state; other values change nothing.
                        if (parts[2].equals("1")
                                && OrderWin.getSubState() == OrderWin.OrderSubState.isOnPlace)
                            OrderWin.setSubState(OrderWin.OrderSubState.OnPlaceConfirmed);
                        if (parts[2].equals("2")
                                && OrderWin.getSubState() == OrderWin.OrderSubState.NotComing)
                            OrderWin.setSubState(OrderWin.OrderSubState.NotComingConfirmed);
                        if (parts[2].equals("4")
                                && OrderWin.getSubState() == OrderWin.OrderSubState.NotComingAgain)
                            OrderWin.setSubState(OrderWin.OrderSubState.NotComingAgainConfirm);
                        break;
                }
            } else {
                // Ordinary messages are shown in a dialog and stored in the history tagged with
                // the driver's callId.
                WinManager.showDialog(message, text.source, text.flags);
                MessagesHistoryWin.addEntry(new HistoryEntry(message, text.source, AppConfig.callId));
			}
			break;
		case 2:
            // The free-order flag is cleared on every login reply unless the new-order service is
            // running.
            if (!NewOrderService.running) AppConfig.setShowFreeOrder(false);

			Logger.log("Получили ответ на пакет входа");
			ChangeTimePacket loginReply = (ChangeTimePacket) packet;
			int code = loginReply.changeTime;

			// Server time and uptime are captured together here; every later server-time value
			// derives from this pair.
			serverTimeBase = loginReply.currentTime;
			elapsedTimeBase = SystemClock.elapsedRealtime();

			// -1 means bad credentials (disconnect plus dialog), -3 does nothing, -4 disconnects;
			// every other code, including -2 and positive values, takes the success path.
			switch (code) {
			case -1:
				Logger.log("Неверный логин или пароль.");
				ConnectionManager.getInstance().disconnect();
                WinManager.showDialog("Неверный позывной или пароль!", -1, (byte) 1);
				break;
			case -3:
				break;
			case -4:
				Logger.log("Данная версия заблокирована.");
				ConnectionManager.getInstance().disconnect();
				break;
			default:
				Logger.log("Вход успешный.");

                // On success the GPS time is marked as fine, a pending unregister is resent, and a
                // type-3 query is sent.
                Utils.markGpsTimeOk();

                if (loginReply.orderId == 0) {
                    OrderManager.reset(false);
                }

                sendUnregister();

				Log.i(TaxiAppController.class.getSimpleName(), "request Table (Login)");
				ConnectionManager.getInstance().sendPacket(new QueryPacket((byte) 3, (byte) -1));
			}

			// Checked after the switch, so -2 has already taken the success path: it then starts
			// an update download unless the taximeter is enabled, while a positive code removes
			// the installer package on the current activity's UI thread.
			if (code == -2 && !AppConfig.taxometerEnabled) {
				UpdateInstaller.startDownload();
            } else if (code > 0) {
                WinManager.getCurrentActivity().runOnUiThread(new SafeRunnable() {
                    @Override
                    public void execute() {
                        UpdateInstaller.removeApk(WinManager.getCurrentActivity(), true);
                    }
                });
			}

			// The prohibited-apps check is scheduled 5 seconds after every login reply, including
			// failed ones.
			MainService.withService(service -> service.getScheduledExecutor().schedule(() -> {
				ProhibitedAppsChecker.checkAsync(prohibitedAppsChecker);
			}, 5, TimeUnit.SECONDS));

			break;
		case 8:
			Logger.log("Обновляем список стоянок");

			ParkStatusPacket parkStatus = (ParkStatusPacket) packet;

            // регистрация на стоянке
            boolean isRegistered = parkStatus.parkNo != -1 && parkStatus.parkNo != 0;
			if (!isRegistered) {
                AppConfig.setRequireUnregister(false, false);
            }

            AppConfig.putString("registered", isRegistered ? "1" : "0");

			ParkingsWin.showStatus(parkStatus);
			lastParkStatus = packet;
			break;
		case 9:
			Logger.log("Получили последние заказы");
			OrderPosPacket order = (OrderPosPacket) packet;
            // A missing position becomes an empty array so the window still opens, with no orders.
            OrderPos[] lastPositions = (order.position == null) ? new OrderPos[0] : new OrderPos[] { order.position };
			OrdersWin.openOrders(lastPositions,
				OrdersWin.OrderType.curOrder);
			break;
		case 13:
			Logger.log("Получили свободные заказы");
			OrderPos[] freeOrderPositions = OrderPos.fromOrders(((OrderListPacket) packet).getOrders());
			OrdersWin.openOrders(freeOrderPositions,
                    OrdersWin.OrderType.freeOrder);
			break;
		case 10:
			Logger.log("Получили новые заказы");

            // A new order starts NewOrderService only when that service is not already ringing and
            // there is no current order; otherwise the case is logged to the server.
            if (NewOrderService.running) {
                String msg = "New order arived when NewOrder already ringing";
                ConnectionManager.sendLogToServer(msg);
            } else {
                if (!OrderManager.hasOrder()) {
                    AppConfig.setShowFreeOrder(true);

                    Activity activity = WinManager.getCurrentActivity();
                    NewOrderListPacket newOrders = (NewOrderListPacket) packet;

                    OrderPos[] newPositions = OrderPos.fromOrders(newOrders.getOrders());

                    Intent orderIntent = new Intent();
                    orderIntent.setClass(activity, NewOrderService.class);

                    Bundle b = new Bundle();
                    b.putParcelableArray("orderspos", newPositions);
                    orderIntent.putExtras(b);

                    activity.startService(orderIntent);
                } else {
                    String msg = "New order arived when program in CurrentOrder mode";
                    ConnectionManager.sendLogToServer(msg);
                }
            }

			// The confirmation is sent whether or not the order was shown.
			ConnectionManager.getInstance().sendPacket(new ConfirmOrdersPacket());
			break;
		case 21:
			TypedIdPacket idPacket = (TypedIdPacket) packet;
			// A delivery confirmation from the server drops the matching packet from the resend
			// queue by request id and type.
			android.taxi.net.ResendQueue.removePacket(idPacket.requestId, idPacket.requestType);
			break;
		case 3:
			Logger.log("Выводим список стоянок");
            Log.i(TaxiAppController.class.getSimpleName(), "received Parkings");
			ItemListPacket p = (ItemListPacket) packet;
			Handler handler = getHandler();
			// The parking list is shown through a task posted to the shared handler, and the
			// packet is then saved for replay.
			handler.post(new ShowParkingsTask(p.getItems()));
			PacketStore.savePacket((byte) 3, packet);
			break;
		case 4:
			Logger.log("Получили стандартные сообщения");
			StandartMessagesWin.setMessageItems(((StandardMessageListPacket) packet).getItems());
			PacketStore.savePacket((byte) 4, packet);
			break;
		case 16:
			Logger.log("Выдаем список машин");
			CodeListPacket list = (CodeListPacket) packet;
			CarListWin.setCarList(list.getCodes());
			break;
		case 28:

            MessageListPacket msgs = (MessageListPacket) packet;
			// An empty message carries a list of cars; otherwise the text is posted as a message.
			if (msgs.message.length() == 0) {
				StartShiftWin.postCars(msgs.getLines());
			} else {
				StartShiftWin.postMessage(msgs.message);
			}
			break;
		case 39:
			// Text commands from the server are answered with a StringPacket; an unrecognised
			// command gets the default reply.
			String result = "Не понимаю";
			String txt = ((StringPacket) packet).text;
			if (txt.equals("ping")) {
				result = "pong";
			} else if (txt.equals("version")) {
				result = AppConfig.getVersion();
			} else if (txt.equals("packetsToSend")) {
				ArrayList<Packet> packets = android.taxi.net.ResendQueue.getPacketsToResend(true);
				result = "Packets size = " + packets.size() + "\n";
				for (Packet packetToSend : packets) {
					result += packetToSend.toString() + "\n";
				}
				result += "end";
			} else if (txt.equals("tariffs")) {
				ArrayList<RouteSegment> activeTariffs = TariffRegistry.getActiveTariffs();
				result = "Tariffs size = " + activeTariffs.size() + "\n";
				for (RouteSegment segment : activeTariffs) {
					result += segment.toString() + "\n";
				}
				result += "end";
			} else if (txt.startsWith("packet confirm ")) {
				// "packet confirm 12 5" leaves "12 5", so id is "12" and type is "5", and that
				// queued packet is removed.
				String param = txt.substring("packet confirm ".length());
				int index = param.indexOf(" ");
				String id = param.substring(0, index);
				String type = param.substring(index + 1);
				android.taxi.net.ResendQueue.removePacket(Integer.valueOf(id), Byte.valueOf(type));
				result = "Подтвердил пакет с id = " + id + " и типом " + type;
			} else if (txt.equals("update")) {
				UpdateInstaller.startDownload();
                result = "Обновляюсь";
			}else if(txt.equals("get valCoord")){
                if(getValidCoord() == null){
                    result = "valCoord = null";
                }else{
                    GpsFix coord = getValidCoord();
                    result = coord.toString();
                }
            }else if(txt.equals("get gpsCoord")){
                if(gpsCoord == null){
                    result = "gpsCoord = null";
                }else{
                    GpsFix coord = gpsCoord;
                    result = coord.toString();
                }
            } else if (txt.equals("curorder")) {
				result = OrderManager.describeOrder();
            } else if (txt.equals("clear all")) {
                // Resets settings and deletes the stored packets of types 27, 30 and 26, so the
                // next start restores no order or trip.
                AppConfig.resetSettings(WinManager.getCurrentActivity());
                PacketStore.deletePacket((byte) 27);
                PacketStore.deletePacket((byte) 30);
                PacketStore.deletePacket((byte) 26);
                result = "Произведен сброс настроек. Удалены последняя поездка,текущий заказ и пакеты для гарантированной доставки.";
            } else if (txt.equals("current screen")) {
                result = WinManager.getCurrentActivity().toString();
            }
			ConnectionManager.getInstance().sendPacket(new StringPacket(result));
			break;
		default:
			break;
		}
	}

	/**
	 * Every fix is stored as gpsCoord, but only one passing Taxometer.isValidLocation updates
	 * validCoord and its time, runs the arrival check and, while gpsState is -1, checks the GPS
	 * time.
	 */
	public static void updateGpsCoord(GpsFix nf) {
        TaxiAppController.gpsCoord = nf;
		if (Taxometer.isValidLocation(nf)) {
			validCoord = nf;
            TaxiAppController.validCoordTime = SystemClock.elapsedRealtime();
            OrderManager.reportIfArrived();

            if (Utils.gpsState == -1)
            Utils.isGpsTimeValid();
        }
        if (locationListeners != null) {
            // Listeners receive the static location field, not nf.
            for (LocationListener locationListener : locationListeners) {
                locationListener.onLocationChanged(TaxiAppController.location);
            }
		}
	}

	public static void showMessage(String message) {
		try {
            showToast(WinManager.getCurrentActivity(), message, Toast.LENGTH_SHORT);
		} catch (Exception e) {

		}
	}

	public static void writeLog(String text, String file) {
		FileWriter writer = null;
		try {
			// The file lives in external storage and is opened in append mode, so each call adds
			// one line.
			writer = new FileWriter(Environment.getExternalStorageDirectory()
					.getPath() + "/" + file, true);
			// Prefixes the line with the date and time in brackets; both conversions read the same
			// Date because an explicit index does not advance the ordinary argument index.
			writer.write(String.format("[%1$tF %tT] ", new Date()));
			writer.write(text);
			writer.write("\n");
			writer.close();
		} catch (Exception e) {
            // Failures surface as a toast, and the writer is closed if it was opened.
            showMessage(e.toString());
			try {
				if (writer != null) writer.close();
			} catch (Exception ignored) {
			}
		}
	}

    public static int getServerTimeSeconds() {
        long currentTimeInMillis = getServerTime();

		// Integer seconds of server time, or 0 while the server time is unknown.
		return (int) (currentTimeInMillis / 1000);
	}

	public static int getServerTimeSecondsAt(long timestamp) {
		long valTime = getServerTimeAt(timestamp);

		// Same conversion for a past uptime: with the base example above, timestamp 80,000 gives
		// 1,030,000 ms and thus 1,030 s.
		return (int) (valTime / 1000);
	}

	public static void stop(Activity activity) {
        // The unregister flag is set before sendUnregister so that call actually sends the
        // request.
        AppConfig.setRequireUnregister(true, true);

        sendUnregister();

		try {
            // The 100 ms pause sits between queuing the unregister and dropping the connection.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
		}

        // started is cleared so a later start runs its full setup again.
        stopped = true;
        started = false;
        // the receiver may already wait for the next packet: closing the link ends it
        ConnectionManager.getInstance().disconnect();

		// The "started" setting and the session are saved before the timer and GPS updates are
		// stopped.
		AppConfig.putString("started", "0");
		AppConfig.saveSession();
		timer.cancel();
		timer.purge();
		timer = null;
		stopLocationUpdates(activity);
		activity.stopService(new Intent(activity, SoundServiceKx.class));
		activity.stopService(new Intent(activity, MainService.class));
	}

	public static void startGps(Context context) {
		try {
			// The LocationManager is fetched once and reused; updates are requested with 0 ms and
			// 0 m, so GpsTracker gets every GPS fix.
			if (locationManager == null) {
				locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					GpsTracker.getInstance());
		} catch (Exception e) {
			Log.e("Program",
					"############### CAN'T START GPS ##############", e);
            ConnectionManager.reportExceptionWithMessage(e, "############### CAN'T START GPS ##############");
        }
	}

	public static void sendMessage(String s) {
        // Used by sendPeriodicUpdate for the GPS lost and restored notices.
        sendPacket(new TextMessagePacket(-1, AppConfig.callId, s, 0));
		}

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Возвращает значение, показывающее, запущено ли приложение.
     *
     * @return Значение, показывающее, запущено ли приложение
     */
    public static boolean isStarted() {
        return started;
    }

    public static GpsFix getValidCoord() {
        GpsFix result = null;


		// A fix counts only while it is at most coordTimeout ms old. With a fix at 100,000 and
		// now at 125,000, a 30,000 timeout still returns it. Before any valid fix, validCoordTime
		// is -1, so any uptime longer than coordTimeout yields null.
		if (SystemClock.elapsedRealtime() - validCoordTime > AppConfig.coordTimeout) {
			result = null;
		} else {
			result = validCoord;
		}

		return result;
	}

	public static void sendPeriodicUpdate() {
		GpsFix fix = getValidCoord();
		if (fix != null) {
            // Even with a fresh fix, only an empty packet is sent while the parking status is 9.
            if (ParkingsWin.status != null && ParkingsWin.status.status == 9) {
                ConnectionManager.getInstance().sendPacket(new EmptyPacket());
            } else {
			    ConnectionManager.getInstance().sendPacket(
					new TripStatusPacket(fix, (byte) 0, getServerTimeSecondsAt(validCoordTime)));
            }
		}else{
            // Without a fresh fix an empty packet is still sent, and a GPS warning is shown on the
            // current activity.
            ConnectionManager.getInstance().sendPacket(new EmptyPacket());
            LocationChecker.showGpsWarning(WinManager.getCurrentActivity());
        }

        boolean validCoordExists = hasValidCoord();
        // Example: gpsAvailable true and no fix now sends "GPS потерян" once; the next call with
        // no fix finds false on both sides and sends nothing until a fix returns.
        if (gpsAvailable == null) gpsAvailable = validCoordExists;
		if (gpsAvailable && !validCoordExists){
            sendMessage("GPS потерян");
        }
		if(!gpsAvailable && validCoordExists){
            sendMessage("GPS восстановлен");
        }

        gpsAvailable = validCoordExists;
	}

	public static boolean hasValidCoord() {
		return getValidCoord() != null;
	}

	public static void sendUnregister() {
        // The unregister query goes out only while the unregister flag is set; parking updates
        // with no parking clear that flag.
        if (AppConfig.isRequireUnregister()) {
            Log.i(TaxiAppController.class.getSimpleName(), "send unregister");
            ConnectionManager.getInstance().sendPacket(new QueryPacket((byte) 4, (byte) -1));
        }
	}
}

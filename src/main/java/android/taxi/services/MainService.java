/*
 * Runs as a foreground service that holds the app's background machinery. That machinery is one
 * single-thread executor whose tasks run one after another, one five-thread scheduled pool for
 * parallel or delayed work, and a RequestExecutor for server calls. The static helpers reach these
 * through the volatile instance, which onCreate sets and onDestroy clears, so they work only while
 * the service exists. getInstance throws otherwise, while withService and isRunning let callers
 * test first. onCreate builds the executors before it starts TaxiAppController, so code started
 * from there can already submit tasks.
 */
package android.taxi.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.network.Request;
import android.taxi.network.RequestExecutor;
import android.taxi.util.LoggingExecutorService;
import android.taxi.util.LoggingScheduledExecutorService;

import app.directions.PlaceholderProperties;
import app.directions.Utils;
import app.directions.func.Callback;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;
import org.json.simple.JSONObject;

import ru.elite.client.R;

/**
 * Взаимодействие с сервером в фоновом режиме. Содержит два executor'а: {@link #executeSerial} для задач с накладыванием
 * очередности и {@link #executeScheduled} для параллельных задач с опциональной задержкой.
 */
public class MainService extends Service {
	private static final org.slf4j.Logger log = LoggerFactory.getLogger(MainService.class);
	/**
	 * Set in onCreate and cleared first in onDestroy. It is volatile so that other threads see the
	 * change.
	 */
	private static volatile MainService instance = null;

	/**
	 * Executor для задач, которые необходимо выполнять последовательно друг за другом.
	 */
	private ExecutorService executor = null;

	/**
	 * Executor для задач, которые могут выполнятся параллельно. Также допустимо выполнение с опциональной задержкой.
	 */
	private ScheduledExecutorService scheduledExecutor = null;

	/**
	 * Created in initTaxiServices before TaxiAppController.start, and set to null on destroy.
	 */
	private RequestExecutor apiClient = null;


	/**
	 * Runs the callable on the parallel pool and returns its Future. Throws IllegalStateException
	 * when the service is not running.
	 */
	public static <T> Future<T> submitTask(Callable<T> task) {
		return getInstance().getScheduledExecutor().submit(task);
	}

	/**
	 * The caller waits until RequestExecutor.execute returns the response. Throws
	 * IllegalStateException when no service exists.
	 */
	public static JSONObject sendRequest(Request req) throws IOException {
		return getInstance().getApiClient().execute(req);
	}

	/**
	 * Unlike the other helpers, it does nothing when no instance exists, so callers need not check
	 * isRunning first.
	 */
	public static void withService(Callback<MainService> callable) {
		if (instance == null) return;
		callable.call(instance);
	}

	/**
	 * The serial pool has one thread and an unbounded queue, so tasks run one at a time in
	 * submission order, each behind the ones queued earlier.
	 */
	public static void executeSerial(Runnable task) {
		getInstance().getExecutor().execute(task);
	}

	/**
	 * Runs the task once on the parallel pool after the given delay.
	 */
	public static void scheduleDelayed(Runnable task, long delay, TimeUnit tu) {
		getInstance().getScheduledExecutor().schedule(task, delay, tu);
	}

	public static boolean isRunning() {
		return instance != null;
	}

	public static MainService getInstance() {
		if (instance == null) {
			throw new IllegalStateException("MainService not initialized");
		}
		return instance;
	}

	/**
	 * Runs on the parallel pool with no delay. The order relative to other tasks is not kept.
	 */
	public static void executeScheduled(Runnable task) {
		getInstance().getScheduledExecutor().execute(task);
	}

	/**
	 * Fills the app name into the ticker, title and message templates. Tapping the notification
	 * starts OpenActiveActivityService, which reopens the current screen. startForeground with id
	 * 1 keeps the service in the foreground.
	 */
	private void showForegroundNotification() {
		PlaceholderProperties rProps = new PlaceholderProperties(Utils.propertiesOf("app_name", getText(R.string.app_name).toString()), false);
		CharSequence tickerText = Utils.fillTemplate(getText(R.string.ticker_text), rProps);
		CharSequence notificationTitle = Utils.fillTemplate(getText(R.string.notification_title), rProps);
		CharSequence notificationMessage = Utils.fillTemplate(getText(R.string.notification_message), rProps);

		Intent notificationIntent = new Intent(this, OpenActiveActivityService.class);
		// The notification targets a service, not an activity, with request code 0 and no flags.
		PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_syktyvkar_dialog);

		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_syktyvkar_small)
				.setLargeIcon(largeIcon)
				.setTicker(tickerText)
				.setContentTitle(notificationTitle)
				.setContentText(notificationMessage)
				.setContentIntent(contentIntent)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.build();

		startForeground(1, notification);
	}

	/**
	 * apiClient is made before TaxiAppController.start, so startup code can send requests at once.
	 * An IOException while importing elite.properties is ignored.
	 */
	private void initTaxiServices() {
		apiClient = new RequestExecutor();

		TaxiAppController.start(this);

		try {
			AppConfig.importProperties("elite.properties");
		} catch (IOException ignored) {
		}
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public ScheduledExecutorService getScheduledExecutor() {
		return scheduledExecutor;
	}

	public RequestExecutor getApiClient() {
		return apiClient;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized void onCreate() {
		super.onCreate();
		instance = this;

		// One core thread, a maximum of one and an unbounded queue are what make executeSerial
		// serial. The 10-second keep-alive has no effect because both pool sizes are 1.
		ThreadPoolExecutor serialExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Five core threads serve the parallel and delayed tasks.
		ScheduledThreadPoolExecutor parallelExecutor = new ScheduledThreadPoolExecutor(5);

		// используем логгирующие обертки
		this.executor = new LoggingExecutorService(serialExecutor, log);
		this.scheduledExecutor = new LoggingScheduledExecutorService(parallelExecutor, log);

		showForegroundNotification();
		// The instance and both executors are already set here, so TaxiAppController.start can use
		// the static helpers.
		initTaxiServices();
	}

	@Override
	public synchronized void onDestroy() {
		// Cleared first, so new callers see no service before the executors are shut down.
		instance = null;

		// shutdown lets tasks already queued finish but rejects new ones.
		executor.shutdown();
		executor = null;

		scheduledExecutor.shutdown();
		scheduledExecutor = null;

		apiClient = null;

		// Passing true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}
}

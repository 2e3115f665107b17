/*
 * Keeps one process-wide TCP link to the server. connect() queues a login packet and starts a
 * Receiver thread, which opens the socket; once connected, the Receiver starts a Sender thread
 * that drains the shared send queue onto the socket. Both workers loop only while the state is
 * Connected and the controller is not stopped. On failure they move to Reconnecting, sleep
 * reconnectDelay and call connect() again. Every state change goes to the single static listener,
 * and connect() also starts the ControlThread watchdog and the PacketConfirmer resend loop, which
 * call back into connect and sendPacket.
 */
package android.taxi.net;

import android.content.Context;
import android.os.SystemClock;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.activities.MessagesHistoryWin;
import android.taxi.activities.WinManager;
import android.taxi.callbacks.StateListener;
import android.taxi.data.HistoryEntry;
import android.taxi.data.SafeRunnable;
import android.taxi.events.order.LoginPacket;
import android.taxi.events.order.Packet;
import android.taxi.events.order.PacketException;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.log.Logger;
import android.taxi.services.MainService;
import android.taxi.util.NetworkStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectionManager extends Thread {
    /**
     * Milliseconds: 5000 is the pause before each reconnect, and connectTimeout (15000) is passed
     * to Socket.connect.
     */
    public static int reconnectDelay = 5 * 1000;
    public static int connectTimeout = 15 * 1000;
    /**
     * Слушатель состояния соединения
     */
    private static StateListener stateListener;
    /**
     * Eager singleton; the constructor is private, so getInstance always returns this object.
     */
    private static ConnectionManager instance = new ConnectionManager();
    /**
     * elapsedRealtime milliseconds of the last received packet or the last connect() call;
     * ControlThread measures inactivity from it.
     */
    public long lastActivityTime;
    Socket socket;
    private ConnectionState state = ConnectionState.Stopped;
    /**
     * Counts consecutive failed connect attempts; it is reset to 0 on success and after every
     * second failure.
     */
    private short failCount = 0;
    /**
     * The same Receiver and Sender objects are reused across reconnects; each connection wraps
     * them in new Thread objects.
     */
    Receiver receiver = new Receiver();
    Sender sender = new Sender();
    private Thread receiverThread = null;
    private Thread senderThread = null;
    /**
     * Unbounded queue shared by sendPacket producers and the Sender thread; connect() empties it
     * before queuing the login packet.
     */
    private final LinkedBlockingQueue<Packet> sendQueue = new LinkedBlockingQueue<Packet>();
    /**
     * Wall-clock milliseconds of the last Wi-Fi-prohibited dialog, used to throttle it to once a
     * minute.
     */
    private long lastWifiWarningTime = 0;
    /**
     * Last Wi-Fi BSSID seen by checkNetworkState; null until the first check.
     */
    private String networkName = null;

    private ConnectionManager() {
    }

    /**
     * Replays the current state to the new listener at once unless it is Connected, so a late
     * subscriber still learns about Connecting, Reconnecting or Stopped.
     */
    public static void setStateListener(StateListener stateListener) {
        ConnectionManager.stateListener = stateListener;

        if (stateListener != null) {
            if (getInstance().state != ConnectionState.Connected) {
                stateListener.onStateChanged(getInstance().state);
            }
        }
    }

    /**
     * The listener runs on whichever thread changes state: the caller of connect, the Receiver,
     * the Sender or the watchdog.
     */
    private void setState(ConnectionState state) {
        this.state = state;

        // Изменилось состояние, сообщаем об этом подписавшимся
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    /**
     * Queued like any other packet, so it goes out only while a Sender runs, and the next
     * connect() clears it if it is still pending. The body is "version:serverSeconds:\n" followed
     * by the error text.
     */
    public static void sendLogToServer(String error) {
        ConnectionManager com = getInstance();
        TextMessagePacket packet = new TextMessagePacket(-2,
                AppConfig.callId, AppConfig.getVersion() + ":"
                + TaxiAppController.getServerTimeSeconds() + ":\n"
                + error, 0);
        com.sendPacket(packet);
    }

    public static void reportException(Throwable ex) {
        reportExceptionWithMessage(ex, "");
    }

    /**
     * Builds ex.toString() plus one line per stack frame and prefixes text, e.g. "ctx" +
     * "java.io.IOException: x\n\tat A.b(A.java:5)".
     */
    public static void reportExceptionWithMessage(Throwable ex, String text) {
        String message = ex.toString();
        StackTraceElement[] st = ex.getStackTrace();
        for (int i = 0; i < st.length; i++) {
            message += "\n" + st[i];
        }
        sendLogToServer(text + message);
        ex.printStackTrace();
    }

    /**
     * The DNS lookup runs before Socket.connect, so connectTimeout covers only the TCP connect.
     */
    private void connectSocket(Socket socket, String host, int port) throws IOException {
        InetAddress adr = InetAddress.getByName(host);
        InetSocketAddress serverAddress = new InetSocketAddress(adr, port);
        socket.connect(serverAddress, connectTimeout);
    }


    public static ConnectionManager getInstance() {
        return instance;
    }



    private void onNetworkChanged(String networkName) {
        // A change is detected only when a previous name is known and differs. The first call just
        // records the name, and a move from "a" to null also counts as a change.
        boolean newNetwork = this.networkName != null && !this.networkName.equals(networkName);
        // Unregistering happens only while parked and not already pending; setting the pending
        // flag below stops the dialog from repeating.
        boolean onParking = (TaxiAppController.parkNo != -1) && !AppConfig.isRequireUnregister();
        if (newNetwork && onParking) {
            // Переключились в другую сеть
            String msg = "Вы сняты со стоянки, т.к. разорвано WiFi-подключение";
            WinManager.showDialog(msg, -1, (byte) 1);
            AppConfig.setRequireUnregister(true, false);
            TaxiAppController.sendUnregister();
        }
        this.networkName = networkName;
    }

    /**
     * Queues the alarm text and records it in the local message history whether or not the link is
     * up.
     */
    public static void sendAlarm() {
        // Шлем алярм
        TextMessagePacket packet = new TextMessagePacket(0, AppConfig.callId, "Тревога!!!", 0);
        ConnectionManager.getInstance().sendPacket(packet);
        MessagesHistoryWin.addEntry(new HistoryEntry("Тревога!!!",
                AppConfig.callId, 0));
    }

    /**
     * Blocks the calling worker thread (Receiver or Sender) for reconnectDelay. The Reconnecting
     * state lets connect() pass its guard, and connect() then starts a fresh Receiver while the
     * old thread finishes.
     */
    private void reconnect() {
        Logger.log("Переподключаемся");
        setState(ConnectionState.Reconnecting);

        // задержка в 5 секунд, потом reconnect
        SystemClock.sleep(reconnectDelay);

        connect();
    }

    /**
     * Does something only when the service runs and the wifiLostUnregister option is on; it
     * compares the current Wi-Fi BSSID with the last one seen.
     */
    private void checkNetworkState() {
        if (!MainService.isRunning())
            return;
        if (!AppConfig.wifiLostUnregister)
            return;
        Context cnt = MainService.getInstance();
        String networkName = NetworkStatus.getInstance().getWifiBssid(cnt);
        onNetworkChanged(networkName);
    }


    /**
     * Always throws when Wi-Fi is prohibited and the device is on Wi-Fi, so the Receiver treats
     * the attempt as a failed connect and enters the reconnect loop.
     */
    private void checkWifiRestriction() throws IOException {
        if (!AppConfig.wifiConnProhibited || !NetworkStatus.getInstance().isWifi(MainService.getInstance()))
            return;

        // Дополнительно проверим, чтобы не показывать одинаковые сообщения
        // часто (в течение минуты)
        if (System.currentTimeMillis() - lastWifiWarningTime >= 60 * 1000 || !AppConfig.isRequireUnregister()) {
            // Показываем на экране ошибку
            lastWifiWarningTime = System.currentTimeMillis();
            String msg = "Запрещено работать на WiFi-подключении. Для продолжения работы отключитесь от WiFi сети и используйте мобильный Интернет";
            if (TaxiAppController.parkNo != -1 && !AppConfig.isRequireUnregister()) {
                msg = "Вы сняты со стоянки! " + msg;
                AppConfig.setRequireUnregister(true, false);
            }
            WinManager.showDialog(msg, -1, (byte) 1);
        }

        throw new IOException("wifi connections prohibited");
    }

    public ConnectionState currentState() {
        return this.state;
    }

    /**
     * Synchronized with connect(). If put is interrupted, the packet is not queued and the caller
     * gets no error.
     */
    public synchronized void sendPacket(Packet packet) {
        try {
            sendQueue.put(packet);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Synchronized, so the watchdog and a Receiver reconnect cannot start two Receivers at once. A
     * call is ignored while the state is Connecting or Connected.
     */
    public synchronized void connect() {
        if (TaxiAppController.stopped || isConnected() || isConnecting()) {
            Logger.log("Приложения закрывается или сеть уже запущена, запуска сети не будет.");
            return;
        }

        // Resets the inactivity clock so the watchdog measures from this attempt.
        lastActivityTime = SystemClock.elapsedRealtime();

        Logger.log("Очищаем очередь.");
        // The queue is cleared first so the login packet is the first to go out;
        // PacketConfirmer.startThread then re-queues unconfirmed packets behind it.
        sendQueue.clear();

        Logger.log("Стартуем");
        // Set before the Receiver starts, so any re-entrant connect() call is rejected.
        setState(ConnectionState.Connecting);
        // Стартуем
        receiverThread = new Thread(receiver, "Receiver");
        receiverThread.start();

        Logger.log("Посылаем логин пакет...");
        LoginPacket loginPacket = new LoginPacket(Integer.toString(AppConfig.callId), AppConfig.password, "a" + AppConfig.getVersion(),
                AppConfig.ownPhone, AppConfig.isShowFreeOrder(), AppConfig.changeTime);

        ControlThread.getInstance().startThread();

        // Only queued here; the Sender starts after the socket connects, so the login waits in the
        // queue until then.
        this.sendPacket(loginPacket);
        PacketConfirmer.getInstance().startThread();
    }

    /**
     * Stopping ends both worker loops, and closing the socket makes the Receiver's blocking read
     * throw. The catch also covers a null socket before the first connect.
     */
    public void disconnect() {
        setState(ConnectionState.Stopping);
        try {
            this.socket.close();
        } catch (Exception ex) {
        }
    }


    public boolean isConnected() {
        return this.state == ConnectionState.Connected;
    }

    public boolean isConnecting() {
        return this.state == ConnectionState.Connecting;
    }

    public enum ConnectionState {
        Connecting,
        Connected,
        Stopping,
        Stopped,
        Reconnecting,

    }

    /**
     * One run makes one connection attempt, then reads packets until the state leaves Connected or
     * the app stops.
     */
    class Receiver extends SafeRunnable {
        DataInputStream input;

        @Override
        public void execute() {
            try {
                Logger.log("Receiver запустился.");
                String host = AppConfig.getHost();
                int port = AppConfig.getPort();
                // With no host or port configured, it stores a default port and picks a random
                // server from the ";"-separated list; e.g. 3 servers and nextDouble 0.7 give
                // floor(2.1) = 2.
                if (host.equals("") || port == 0) {
                    AppConfig.getServers();
                    AppConfig.putSecureString("port", "4236");

                    Random r = new Random(System.currentTimeMillis());
                    int serverCount = AppConfig.getServers().split(";").length;

                    AppConfig.serverIndex = (int) Math.floor(r.nextDouble() * serverCount);
                    host = AppConfig.getHost();
                }

                // Closes any socket left from an earlier run before replacing it.
                if (socket != null) try {
                    socket.close();
                } catch (IOException e) {
                }
                socket = new Socket();
                try {
                    // The Wi-Fi check runs first so no socket is opened on a prohibited Wi-Fi
                    // network; the port is read again because it may just have been stored.
                    checkWifiRestriction();
                    connectSocket(socket, host, AppConfig.getPort());
                    checkNetworkState();
                } catch (Exception ex) {
                    failCount++;
                    // каждую вторую неудачу переключаемся на следующий сервер
                    if (failCount % 2 == 0) {
                        failCount = 0;
                        int serverLen = AppConfig.getServers().split(";").length;
                        AppConfig.serverIndex = (AppConfig.serverIndex + 1) % serverLen;
                    }

                    AppConfig.connectFailCount = failCount;

                    // Rethrown to the outer catch, which schedules the reconnect.
                    throw ex;
                }

                // Each successful connect gives the watchdog its longer first window again.
                ControlThread.initialPhase = true;
                failCount = 0;
                setState(ConnectionState.Connected);

                // Sender gets its stream before its thread starts, so it never writes to a stale
                // stream.
                input = new DataInputStream(socket.getInputStream());
                sender.output = new DataOutputStream(socket
                        .getOutputStream());

                senderThread = new Thread(sender, "Sender");
                senderThread.start();

                while (isConnected() && !TaxiAppController.stopped) {
                    Packet packet = null;
                    try {
                        // A PacketException leaves packet null, but the null is still counted as
                        // activity and passed to handlePacket. Any other exception from the read
                        // leaves the loop for the outer catch.
                        packet = Packet.read(input);
                    } catch (PacketException pex) {
                        pex.printStackTrace();
                    }
                    lastActivityTime = SystemClock.elapsedRealtime();

                    Logger.log(packet != null ? "Приняли пакет " + packet.toString() : "Приняли неизвестный пакет");
                    try {
                        // Handler errors are reported and reading continues.
                        TaxiAppController.handlePacket(packet, false);
                    } catch (Exception ex) {
                        reportException(ex);
                    }
                }
                // Reached only when the loop ends normally, because the state changed or the app
                // stopped.
                checkNetworkState();

                setState(ConnectionState.Stopped);

                try {
                    socket.close();
                } catch (IOException e) {
                }

            } catch (Exception e) {
                checkNetworkState();
                Logger.log("Ошибка reader - reconnect: " + e.toString());
                reportException(e);
                // It reconnects unless the link is still Connected and serverTimeBase is set; in
                // that case this Receiver thread just ends.
                if (!isConnected() || TaxiAppController.serverTimeBase == 0) {
                    if (!TaxiAppController.stopped) {
                        setState(ConnectionState.Reconnecting);
                        reconnect();
                    }
                }
            }

        }
    }

    /**
     * execute is synchronized so wait(100) can hold this monitor; each iteration sends at most one
     * packet, so five queued packets take about 500 ms.
     */
    class Sender extends SafeRunnable {
        DataOutputStream output;

        @Override
        public synchronized void execute() {
            Logger.log("Sender запустился");
            while (isConnected() && !TaxiAppController.stopped) {
                try {
                    // The size check keeps take() from blocking, so the loop keeps re-checking the
                    // state.
                    if (sendQueue.size() != 0) {

                        Packet packet = sendQueue.take();
                        Logger.log("Посылаем пакет " + packet.toString());

                        packet.write(output);
                    }

                    this.wait(100);
                } catch (Exception e) {
                    checkNetworkState();
                    Logger.log("Ошибка writer - reconnect: " + e.toString());
                    // A reconnect is scheduled only if the link still looks Connected; if the
                    // Receiver or disconnect already changed the state, the Sender just leaves its
                    // loop.
                    if (isConnected() && !TaxiAppController.stopped) {
                        setState(ConnectionState.Reconnecting);
                        reconnect();
                    }
                }
            }
        }
    }
}

/*
 * Stand-in for the dispatch server: TCP on loopback, speaking the app's own packet protocol
 * (7-byte header, bodies as the android.taxi.events.order classes read them). It keeps its own
 * drivers, parkings with queues, orders, messages, options, tariffs and answer table, and computes
 * every reply from the request and that state. Each packet it receives is printed; the console's
 * "server ..." commands play the dispatcher.
 */
package host;

import android.taxi.data.Order;
import android.taxi.data.OrderPos;
import android.taxi.data.RouteSegment;
import android.taxi.events.order.ChangeTimePacket;
import android.taxi.events.order.LoginPacket;
import android.taxi.events.order.OrderInfoPacket;
import android.taxi.events.order.OrderPosPacket;
import android.taxi.events.order.OrderReplyPacket;
import android.taxi.events.order.Packet;
import android.taxi.events.order.QueryPacket;
import android.taxi.events.order.StringPacket;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.events.order.TripEndPacket;
import android.taxi.events.order.TripInfoPacket;
import android.taxi.events.order.TripStatusPacket;
import android.taxi.events.order.TypedIdPacket;
import android.taxi.util.EncodedDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {

    /** Writes one packet body. */
    interface Body {
        void write(EncodedDataOutputStream out) throws IOException;
    }

    public static class Parking {
        public final byte id;
        public final String name;
        public final double lat, lon;
        public final List<Integer> queue = new ArrayList<>();

        public Parking(int id, String name, double lat, double lon) {
            this.id = (byte) id;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }
    }

    public static class Job {
        public final OrderPos pos = new OrderPos();
        public byte parking;
        public boolean pre, done;
        public int driver;
        public String tariffs = "";
    }

    /** One driver's connection. */
    public class Session {
        final Socket socket;
        final OutputStream out;
        public int callId;
        public byte status;
        public double lat, lon;
        int nextId = 1;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** Sends a packet with the app's own class, with the next id unless it has one; acknowledgements keep id 0. */
        public synchronized void send(Packet p) {
            try {
                if (p.packetId == 0 && !(p instanceof TypedIdPacket)) p.packetId = nextId++;
                p.write(new DataOutputStream(out));
                System.out.println("server -> " + callId + ": " + p);
            } catch (IOException e) {
                System.out.println("server: send failed " + e);
            }
        }

        /** Sends a packet whose body the server writes itself (list packets have no setters). */
        synchronized void send(int type, Body body) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                EncodedDataOutputStream data = new EncodedDataOutputStream(bytes);
                body.write(data);
                data.flush();
                DataOutputStream o = new DataOutputStream(out);
                o.writeByte(type);
                o.writeInt(nextId++);
                o.writeShort(bytes.size());
                o.write(bytes.toByteArray());
                o.flush();
                System.out.println("server -> " + callId + ": type " + type + ", " + bytes.size() + " bytes");
            } catch (IOException e) {
                System.out.println("server: send failed " + e);
            }
        }
    }

    public final Map<Integer, String> drivers = new LinkedHashMap<>();
    public final Map<Integer, List<String>> driverNames = new LinkedHashMap<>();
    public final List<Parking> parkings = new ArrayList<>();
    public final List<Job> jobs = new CopyOnWriteArrayList<>();
    public final Map<Integer, String> stdMessages = new LinkedHashMap<>();
    public final Map<String, String> options = new LinkedHashMap<>();
    public int optionsVersion = 1;
    public final List<RouteSegment> tariffs = new ArrayList<>();
    public final Map<Integer, String> answers = new LinkedHashMap<>();
    public final List<String> blockedVersions = new ArrayList<>();
    /** Whether packets that want acknowledgement get their type 21. */
    public volatile boolean acks = true;
    public String updateVersion;
    public final List<String> inbox = new CopyOnWriteArrayList<>();
    public final List<Packet> received = new CopyOnWriteArrayList<>();
    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<Integer, Job> lastOrder = new LinkedHashMap<>();
    public volatile int disconnects;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private int nextJob = 1001;

    public DispatchServer() {
        drivers.put(101, "1234");
        drivers.put(102, "5678");
        driverNames.put(101, List.of("Иванов И.И.", "Петров П.П."));
        parkings.add(new Parking(1, "Центр", 43.797279, 131.951753));
        parkings.add(new Parking(2, "Вокзал", 43.7900, 131.9600));
        parkings.add(new Parking(3, "Рынок", 43.8050, 131.9450));
        parkings.add(new Parking(4, "Аэропорт", 43.7700, 131.9000));
        stdMessages.put(1, "Еду");
        stdMessages.put(2, "Буду через 5 минут");
        stdMessages.put(3, "Клиент не выходит");
        options.put("GPSSENDTIME", "30");
        options.put("RINGTIME", "20");
        options.put("DAYSTARTTIME", "06:00");
        options.put("NIGHTSTARTTIME", "22:00");
        options.put("TAXROUND", "5");
        options.put("MINIMALCOST", "100");
        options.put("OPERATORPHONE", "+70000000000");
        options.put("CONFIRMSMENPHONE", "+70000000001");
        tariffs.add(tariff(1, "Город", 0, 2000, 30000, 10000));
        tariffs.add(tariff(2, "Межгород", 1, 1500, 20000, 15000));
        tariffs.add(tariff(3, "По зонам{\"polyGroupId\":1}", 7, 2000, 30000, 0));
        answers.put(1, "");
        answers.put(3, "");
        answers.put(5, "");
        answers.put(10, "");
        answers.put(15, "");
    }

    /** A tariff; with night rates (km, stay, start) given, the meter switches to them outside DAYSTARTTIME-NIGHTSTARTTIME. */
    static RouteSegment tariff(int id, String label, int type, int km, int stay, int start, int... night) {
        RouteSegment r = new RouteSegment();
        r.routeId = (short) id;
        r.label = label;
        r.params = "";
        r.type = (short) type;
        r.km = km;
        r.stay = stay;
        r.start = start;
        r.dayNight = (byte) (night.length > 0 ? 1 : 0);
        r.km2 = night.length > 0 ? night[0] : km;
        r.stay2 = night.length > 0 ? night[1] : stay;
        r.start2 = night.length > 0 ? night[2] : start;
        r.visible = 1;
        return r;
    }

    public void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Session s = new Session(serverSocket.accept());
                    Thread reader = new Thread(() -> serve(s), "dispatch-session");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "dispatch-accept");
        t.setDaemon(true);
        t.start();
        System.out.println("server: dispatch stand-in on port " + serverSocket.getLocalPort());
    }

    public void stop() {
        try {
            serverSocket.close();
            acceptor.join(); // the port is let go only when the blocked accept has returned
        } catch (IOException | InterruptedException ignored) {
        }
        dropAll();
    }

    /** Closes every driver connection, as a lost link would. */
    public void dropAll() {
        for (Session s : sessions) {
            try {
                s.socket.close();
            } catch (IOException ignored) {
            }
        }
        sessions.clear();
    }

    private void serve(Session s) {
        try {
            DataInputStream in = new DataInputStream(s.socket.getInputStream());
            while (true) {
                Packet p = Packet.read(in);
                received.add(p);
                System.out.println("server <- " + s.callId + ": " + describe(p));
                if (acks && p.packetId != 0 && !(p instanceof TypedIdPacket))
                    s.send(new TypedIdPacket(p.packetType, p.packetId));
                handle(s, p);
            }
        } catch (Exception e) {
            sessions.remove(s);
            disconnects++;
            System.out.println("server: connection of " + s.callId + " closed");
        }
    }

    static String describe(Packet p) {
        if (p instanceof TextMessagePacket) {
            TextMessagePacket t = (TextMessagePacket) p;
            return "text to " + t.destination + " from " + t.source + ": " + (t.standardMessageCode != 0 ? "code " + t.standardMessageCode : t.text);
        }
        if (p instanceof QueryPacket) return "query " + ((QueryPacket) p).query + " place " + ((QueryPacket) p).placeId;
        if (p instanceof OrderReplyPacket) return "order reply " + ((OrderReplyPacket) p).orderId + ": " + ((OrderReplyPacket) p).reply;
        if (p instanceof StringPacket) return "string: " + ((StringPacket) p).text;
        if (p instanceof TypedIdPacket) return "ack type " + ((TypedIdPacket) p).requestType + " id " + ((TypedIdPacket) p).requestId;
        if (p instanceof TripStatusPacket) return "position " + ((TripStatusPacket) p).trip + " status " + ((TripStatusPacket) p).status;
        if (p instanceof TripEndPacket) {
            TripEndPacket e = (TripEndPacket) p;
            return "trip end: " + e.time + " s, " + e.amount + ", " + e.length + " m, status " + e.endStatus + ", order " + e.orderId;
        }
        if (p instanceof TripInfoPacket) return "trip start: tariff " + ((TripInfoPacket) p).tariffId + ", order " + ((TripInfoPacket) p).orderId;
        return p.getClass().getSimpleName() + " id " + p.packetId;
    }

    private void handle(Session s, Packet p) {
        switch (p.packetType) {
        case 1: login(s, (LoginPacket) p); break;
        case 5: text(s, (TextMessagePacket) p); break;
        case 15: query(s, (QueryPacket) p); break;
        case 17: {
            TripStatusPacket t = (TripStatusPacket) p;
            s.lat = t.trip.lat;
            s.lon = t.trip.lon;
            sendStatus(s);
            break;
        }
        case 22: sendStatus(s); break;
        case 19: s.status = 5; sendStatus(s); break;
        case 20: {
            Job ended = job(((TripEndPacket) p).orderId);
            if (ended != null) ended.done = true;
            s.status = 0;
            sendStatus(s);
            break;
        }
        case 32: reply(s, (OrderReplyPacket) p); break;
        default: break;
        }
    }

    private void login(Session s, LoginPacket p) {
        int callId;
        try {
            callId = Integer.parseInt(p.callId);
        } catch (NumberFormatException e) {
            callId = 0;
        }
        ChangeTimePacket r = new ChangeTimePacket();
        r.currentTime = System.currentTimeMillis();
        String password = drivers.get(callId);
        if (password == null || !password.equals(p.password)) {
            r.changeTime = -1;
        } else if (blockedVersions.contains(p.appVersion)) {
            r.changeTime = -4;
        } else {
            r.changeTime = updateVersion != null && !updateVersion.equals(p.appVersion) ? -2 : 1;
            s.callId = callId;
            for (Session old : sessions) if (old.callId == callId) sessions.remove(old);
            sessions.add(s);
            for (Job j : jobs) if (j.driver == callId && !j.done) r.orderId = j.pos.order.priority;
        }
        s.send(r);
    }

    private void text(Session s, TextMessagePacket p) {
        String text = p.standardMessageCode != 0 ? stdMessages.get((int) p.standardMessageCode) : p.text;
        inbox.add(s.callId + " -> " + p.destination + ": " + text);
        if (p.destination == -1 && "@8".equals(text)) {
            s.status = 9;
            sendStatus(s);
        } else if (p.destination == -1 && text != null && text.startsWith("@7@")) {
            s.status = 0;
            sendStatus(s);
        } else if (p.destination > 0) {
            for (Session other : sessions)
                if (other.callId == p.destination) other.send(p);
        }
    }

    private void query(Session s, QueryPacket q) {
        switch (q.query) {
        case 1: sendParkings(s); break;
        case 2: sendStdMessages(s); break;
        case 3:
            sendOptions(s);
            sendParkings(s);
            sendStdMessages(s);
            sendTariffs(s);
            sendAnswers(s);
            sendStatus(s);
            break;
        case 4: register(s, q.placeId); break;
        case 6: {
            OrderPosPacket r = new OrderPosPacket();
            Job last = lastOrder.get(s.callId);
            r.position = last == null ? null : last.pos;
            s.send(r);
            break;
        }
        case 9: {
            Parking park = find(q.placeId);
            final List<Integer> cars = park == null ? List.of() : park.queue;
            s.send(16, out -> {
                out.writeByte(cars.size());
                for (int car : cars) out.writeShort(car);
            });
            break;
        }
        case 10: sendOptions(s); break;
        case 13: {
            final List<String> names = driverNames.getOrDefault(s.callId, List.of());
            s.send(28, out -> {
                out.writeEncodedString(names.isEmpty() ? "Для позывного " + s.callId + " нет водителей" : "");
                out.writeByte(names.size());
                for (String n : names) out.writeEncodedString(n);
            });
            break;
        }
        case 15: case 18: sendTariffs(s); break;
        case 16: sendOrders(s, 33, q.placeId, false); break;
        case 17: sendOrders(s, 34, (byte) -1, true); break;
        default: break;
        }
    }

    private void register(Session s, byte placeId) {
        for (Parking p : parkings) p.queue.remove((Integer) s.callId);
        Parking park = find(placeId);
        if (park != null) park.queue.add(s.callId);
        for (Session each : sessions) sendStatus(each);
    }

    private void reply(Session s, OrderReplyPacket r) {
        Job job = job(r.orderId);
        if (r.reply == -1) {
            s.status = 3;
            sendStatus(s);
        } else if (job != null && job.driver == 0 && r.reply > 0) {
            assign(s, job, r.reply * 60);
        }
    }

    Parking find(byte id) {
        for (Parking p : parkings) if (p.id == id) return p;
        return null;
    }

    public Job job(int id) {
        for (Job j : jobs) if (j.pos.order.priority == id) return j;
        return null;
    }

    void sendParkings(Session s) {
        s.send(3, out -> {
            out.writeInt(parkings.size());
            for (Parking p : parkings) {
                out.writeByte(p.id);
                out.writeEncodedString(p.name);
            }
        });
    }

    void sendStdMessages(Session s) {
        s.send(4, out -> {
            out.writeInt(stdMessages.size());
            for (Map.Entry<Integer, String> m : stdMessages.entrySet()) {
                out.writeShort(m.getKey());
                out.writeEncodedString(m.getValue());
                out.writeBoolean(true);
            }
        });
    }

    void sendOptions(Session s) {
        s.send(18, out -> {
            out.writeInt(optionsVersion);
            out.writeByte(options.size());
            for (Map.Entry<String, String> o : options.entrySet()) {
                out.writeEncodedString(o.getKey());
                out.writeEncodedString(o.getValue());
            }
        });
    }

    void sendTariffs(Session s) {
        s.send(36, out -> {
            out.writeByte(tariffs.size());
            for (RouteSegment r : tariffs) r.writeFields(out);
        });
    }

    void sendAnswers(Session s) {
        s.send(31, out -> {
            out.writeInt(answers.size());
            for (Map.Entry<Integer, String> a : answers.entrySet()) {
                out.writeByte(a.getKey());
                out.writeEncodedString(a.getValue());
            }
        });
    }

    /** Status 8: the driver's state, parking, queue place, nearest parking and free orders per parking. */
    public void sendStatus(Session s) {
        byte parkNo = -1, place = 0, nearest = -1;
        double best = 0.01;
        for (Parking p : parkings) {
            int i = p.queue.indexOf(s.callId);
            if (i >= 0) {
                parkNo = p.id;
                place = (byte) (i + 1);
            }
            double d = Math.hypot(p.lat - s.lat, p.lon - s.lon);
            if (d < best) {
                best = d;
                nearest = p.id;
            }
        }
        final byte park = parkNo, queuePlace = place, selected = nearest;
        s.send(8, out -> {
            out.writeByte(s.status);
            out.writeByte(park);
            out.writeByte(queuePlace);
            out.writeByte(selected);
            out.writeInt(parkings.size());
            for (Parking p : parkings) {
                int free = 0;
                for (Job j : jobs) if (!j.pre && j.driver == 0 && j.parking == p.id) free++;
                out.writeByte(p.id);
                out.writeByte(free);
                out.writeByte(p.queue.size());
            }
        });
    }

    void sendOrders(Session s, int type, byte placeId, boolean pre) {
        final List<OrderPos> list = new ArrayList<>();
        for (Job j : jobs)
            if (j.pre == pre && j.driver == 0 && (placeId == -1 || j.parking == placeId)) list.add(j.pos);
        s.send(type, out -> {
            out.writeByte(list.size());
            for (OrderPos p : list) p.writeFields(out);
        });
    }

    // ---- the dispatcher's side, driven by the console ----

    /** A new order at a parking (pre-order when parking is -1); returns its id. */
    public Job addOrder(int parking, boolean pre, String from, String to, String comment, String extra) {
        Job j = new Job();
        Order o = new Order();
        o.priority = nextJob++;
        o.fromAddress = from;
        o.toAddress = to;
        o.comment = comment;
        o.phone = "+79000000000";
        o.notes = "";
        o.extra = extra != null ? extra : to.isEmpty() ? "{}" : "{\"dest\":[\"" + to + "\"]}";
        j.pos.order = o;
        Parking p = find((byte) parking);
        j.parking = (byte) parking;
        j.pre = pre;
        j.pos.latitude = p != null ? p.lat + 0.001 : 43.80;
        j.pos.longitude = p != null ? p.lon + 0.001 : 131.95;
        jobs.add(j);
        for (Session s : sessions) sendStatus(s);
        return j;
    }

    /** Offers orders to every logged-in driver (type 10). */
    public void offer(List<Job> offered) {
        for (Session s : sessions)
            s.send(10, out -> {
                out.writeByte(offered.size());
                for (Job j : offered) j.pos.order.writeFields(out);
            });
    }

    /** Assigns the order to the driver (type 27) with the time to reach the client. */
    public void assign(Session s, Job j, int seconds) {
        j.driver = s.callId;
        lastOrder.put(s.callId, j);
        OrderInfoPacket p = new OrderInfoPacket();
        p.order = j.pos.order;
        p.latitude = j.pos.latitude;
        p.longitude = j.pos.longitude;
        p.timeToOrder = seconds;
        StringBuilder all = new StringBuilder();
        for (RouteSegment r : tariffs) all.append(all.length() > 0 ? "," : "").append(r.routeId);
        p.address = j.tariffs.isEmpty() ? all.toString() : j.tariffs;
        s.send(p);
        for (Session each : sessions) sendStatus(each);
    }

    /** A text from the dispatcher (0), the system (-1) or another driver. */
    public void message(int source, String text, int flags) {
        for (Session s : sessions) {
            if (source == -1 && text.equals("@2")) // the dispatcher cleared the driver's order
                for (Job j : jobs) if (j.driver == s.callId) j.done = true;
            TextMessagePacket p = new TextMessagePacket(s.callId, source, text, 0);
            p.flags = (byte) flags;
            s.send(p);
        }
    }

    /** A live option: stored, versioned and sent to every driver. */
    public void option(String key, String value) {
        options.put(key, value);
        optionsVersion++;
        for (Session s : sessions) sendOptions(s);
    }

    /** A tariff added, replaced (by id) or, with no label, removed, and sent to every driver. */
    public void putTariff(int id, String label, int type, int km, int stay, int start, int... night) {
        tariffs.removeIf(r -> r.routeId == id);
        if (label != null) tariffs.add(tariff(id, label, type, km, stay, start, night));
        for (Session s : sessions) sendTariffs(s);
    }

    public void status(int status) {
        for (Session s : sessions) {
            s.status = (byte) status;
            sendStatus(s);
        }
    }

    public void command(String text) {
        for (Session s : sessions) s.send(new StringPacket(text));
    }
}

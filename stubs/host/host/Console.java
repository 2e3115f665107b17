/*
 * Host wiring, not project code: the start a user runs. It starts the dispatch and web
 * stand-ins, runs the app on a Robolectric "device" in a child process (so that "restart" ends
 * the app's process and starts it again on its stored data), hands the device its commands one
 * at a time and plays the dispatcher for lines that begin with "server".
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class Console {
    private static Process device;
    private static Writer toDevice;
    private static Semaphore done;
    /** What the device printed, for tests that drive it. */
    public static final List<String> transcript = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer();
        server.start(Integer.getInteger("dispatch.port", 4236));
        WebServer web = new WebServer(id -> server.drivers.get(id));
        web.start(Integer.getInteger("ajax.port", 31184), Integer.getInteger("portal.port", 80));
        String state = System.getProperty("device.state", "target/device-state");
        startDevice(state);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            if (line.equals("restart") || line.equals("reboot")) {
                stopDevice();
                startDevice(state, line.equals("reboot"));
            } else if (line.startsWith("server ")) {
                try {
                    dispatcher(server, web, line.substring(7).trim());
                } catch (RuntimeException e) {
                    System.out.println("server: " + e);
                }
            } else {
                send(line);
            }
        }
        stopDevice();
        server.stop();
        web.stop();
        System.exit(0);
    }

    /** Hands the device one command and waits until it is done. */
    public static void send(String line) throws Exception {
        toDevice.write(line + "\n");
        toDevice.flush();
        done.acquire();
    }

    /** Starts the app's process on the stored data in the state folder. */
    public static void startDevice(String state) throws Exception {
        startDevice(state, false);
    }

    /** The same, either launched or, after a reboot, woken by the boot broadcast. */
    public static void startDevice(String state, boolean reboot) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Ddevice.reboot=" + reboot,
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file", "stubs/hosts"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Ddevice.state=" + state,
                "-cp", System.getProperty("java.class.path"), "host.Device"));
        device = new ProcessBuilder(cmd).redirectError(new File("target/device.log")).start();
        toDevice = new OutputStreamWriter(device.getOutputStream(), StandardCharsets.UTF_8);
        Semaphore done = new Semaphore(0);
        Console.done = done;
        Thread out = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    if (l.equals(Device.DONE)) done.release();
                    else {
                        transcript.add(l);
                        System.out.println(l);
                    }
                }
            } catch (Exception ignored) {
            }
            done.release();
        });
        out.setDaemon(true);
        out.start();
        done.acquire();
    }

    /** Ends the app's process, its data saved, as closing the app would. */
    public static void stopDevice() throws Exception {
        toDevice.write("stop\n");
        toDevice.flush();
        done.acquire();
        device.waitFor();
    }

    /** The dispatcher's commands. */
    static void dispatcher(DispatchServer s, WebServer web, String line) {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
        case "order": case "preorder": {
            boolean pre = w[0].equals("preorder");
            String[] p = pre ? new String[] {"-1", rest} : rest.split("\\s+", 2);
            String[] addr = p[1].split("\\s*->\\s*", 2);
            DispatchServer.Job j = s.addOrder(Integer.parseInt(p[0]), pre, addr[0], addr.length > 1 ? addr[1] : "", "", null);
            System.out.println("server: order " + j.pos.order.priority + " created");
            break;
        }
        case "extra": {
            String[] p = rest.split("\\s+", 2);
            s.job(Integer.parseInt(p[0])).pos.order.extra = p[1];
            break;
        }
        case "offer": {
            List<DispatchServer.Job> jobs = new ArrayList<>();
            for (String id : rest.split("\\s+")) jobs.add(s.job(Integer.parseInt(id)));
            s.offer(jobs);
            break;
        }
        case "assign": {
            String[] p = rest.split("\\s+");
            DispatchServer.Job j = s.job(Integer.parseInt(p[0]));
            if (p.length > 2) j.tariffs = p[2];
            for (DispatchServer.Session session : s.sessions)
                s.assign(session, j, p.length > 1 ? Integer.parseInt(p[1]) * 60 : 600);
            break;
        }
        case "msg": s.message(0, rest, 0); break;
        case "msgfrom": {
            String[] p = rest.split("\\s+", 3);
            s.message(Integer.parseInt(p[0]), p[2], Integer.parseInt(p[1]));
            break;
        }
        case "status": s.status(Integer.parseInt(rest)); break;
        case "cmd": s.command(rest); break;
        case "option": {
            String[] p = rest.split("\\s+", 2);
            s.option(p[0], p.length > 1 ? p[1] : "");
            break;
        }
        case "tariff": {
            String[] p = rest.split("\\s+", 6);
            String[] n = p.length == 6 && p[5].startsWith("night ") ? p[5].split("\\s+", 5) : null;
            if (p.length == 2 && p[1].equals("off")) s.putTariff(Integer.parseInt(p[0]), null, 0, 0, 0, 0);
            else if (n != null) s.putTariff(Integer.parseInt(p[0]), n[4], Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                    Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3]));
            else s.putTariff(Integer.parseInt(p[0]), p[5], Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                    Integer.parseInt(p[3]), Integer.parseInt(p[4]));
            break;
        }
        case "parking": {
            String[] p = rest.split("\\s+", 2);
            s.parkings.add(new DispatchServer.Parking(Integer.parseInt(p[0]), p[1], 43.80, 131.95));
            break;
        }
        case "block": s.blockedVersions.add(rest); break;
        case "update": s.updateVersion = rest.equals("off") ? null : rest; break;
        case "drop": s.dropAll(); break;
        case "acks": s.acks = !rest.equals("off"); break;
        case "show":
            for (DispatchServer.Session session : s.sessions)
                System.out.println("server: driver " + session.callId + " status " + session.status + " at " + session.lat + ", " + session.lon);
            for (DispatchServer.Parking p : s.parkings) System.out.println("server: parking " + p.id + " " + p.name + " queue " + p.queue);
            for (DispatchServer.Job j : s.jobs)
                System.out.println("server: order " + j.pos.order.priority + (j.pre ? " pre" : " at " + j.parking) + " driver " + j.driver + ": " + j.pos.order.fromAddress);
            for (String m : s.inbox) System.out.println("server: message " + m);
            break;
        default: System.out.println("server: unknown command " + line);
        }
    }
}

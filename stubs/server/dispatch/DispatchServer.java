/*
 * A stand-in for the dispatch server, which can't be had here. It speaks the part of the TCP protocol
 * that UTSDriverAppService uses (device validation, command acks, GPS acks, new job pushes) on
 * 127.0.0.1:5555, and serves the device registration address that http/ApkDevice posts to on
 * 127.0.0.1:5556/ApkDevice/Register. Accounts come from accounts.properties beside this file
 * (userid=password|Full Name|Vehicle). Tests use it in-process; run alone with
 * `java stubs/server/dispatch/DispatchServer.java` (from the project folder) it prints every frame
 * and pushes a new job for each stdin line like `job 101 JFK Terminal 4`.
 */
package dispatch;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {
    public static final String ACCOUNTS_FILE = "stubs/server/dispatch/accounts.properties";
    /** Geofence radius in metres sent in the login ack (field 4). */
    public static final int GEOFENCE_RADIUS = 200;

    private final int port, httpPort;
    private final Properties accounts = new Properties();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<String> registrations = new CopyOnWriteArrayList<>();
    private final Map<String, String> deviceIds = new HashMap<>();
    private volatile boolean echo;
    /** While false, GPS frames go unanswered, as when the server drops them. */
    public volatile boolean answerGps = true;
    private ServerSocket serverSocket;
    private HttpServer http;
    private volatile Socket client;
    private volatile String deviceId;

    public DispatchServer() throws IOException { this(5555, 5556, Paths.get(ACCOUNTS_FILE)); }

    public DispatchServer(int port, int httpPort, Path accountsFile) throws IOException {
        this.port = port;
        this.httpPort = httpPort;
        try (Reader r = Files.newBufferedReader(accountsFile, StandardCharsets.UTF_8)) { accounts.load(r); }
    }

    public synchronized DispatchServer start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/ApkDevice/Register", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            registrations.add(body);
            record("http " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + body);
            byte[] reply = "{\"Status\":\"1\",\"Message\":\"Device registered.\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(reply); }
        });
        http.start();
        Thread t = new Thread(this::acceptLoop, "dispatch-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public synchronized void stop() {
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) { }
        closeClient();
        if (http != null) http.stop(0);
    }

    /** Received frames ("recv ..."), replies and pushes ("sent ...") and registrations ("http ..."), in order. */
    public List<String> log() { return new ArrayList<>(log); }

    /** Posted registration JSON bodies, in order. */
    public List<String> registrations() { return new ArrayList<>(registrations); }

    /** Sends a new job offer to the connected device; false when none is connected. */
    public boolean pushNewJob(int jobId, String pickupPlace, String pickupTime) {
        if (client == null || deviceId == null) return false;
        return send("~" + deviceId + "||" + jobId + "|" + pickupPlace + "|" + pickupTime + "^");
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                closeClient();
                client = s;
                record("connected " + s.getRemoteSocketAddress());
                Thread t = new Thread(() -> serve(s), "dispatch-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) record("accept failed: " + e);
            }
        }
    }

    private void serve(Socket s) {
        StringBuilder buf = new StringBuilder();
        char[] chars = new char[4096];
        try (Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)) {
            int n;
            while ((n = in.read(chars)) != -1) {
                buf.append(chars, 0, n);
                while (buf.length() > 0) {
                    char c = buf.charAt(0);
                    int end;
                    if (c == '#') {                 // validation: no closing char, runs to the next frame
                        end = indexOfAny(buf, "{<#", 1);
                        if (end == -1) end = buf.length();
                    } else if (c == '{' || c == '<') {
                        end = buf.indexOf(c == '{' ? "}" : ">");
                        if (end == -1) break;       // incomplete, wait for more
                        end++;
                    } else {                        // stray byte
                        buf.deleteCharAt(0);
                        continue;
                    }
                    String frame = buf.substring(0, end);
                    buf.delete(0, end);
                    if (s == client) handle(frame);
                }
            }
        } catch (IOException e) {
            if (s == client) record("read failed: " + e);
        }
        if (s == client) record("disconnected");
    }

    private void handle(String frame) {
        record("recv " + frame);
        if (frame.startsWith("#")) {
            String imei = frame.substring(1);
            synchronized (deviceIds) {
                deviceId = deviceIds.computeIfAbsent(imei, k -> "DEV" + (deviceIds.size() + 1));
            }
            send("<" + deviceId + "|VL|" + imei + "|1>");
        } else if (frame.startsWith("{")) {
            String[] f = frame.substring(1, frame.length() - 1).split("\\|", -1);
            if (f.length < 2 || f[0].contains(",") || !f[1].matches("[A-Z]{2}")) {
                if (answerGps) send("<" + deviceId + "||1>");  // GPS frame: {DEVIDlat,lon|user|...}
            } else if (f[1].equals("LG")) {
                String[] acc = f.length > 4 ? accounts.getProperty(f[3], "").split("\\|", -1) : new String[0];
                if (acc.length >= 3 && acc[0].equals(f[4]))
                    send("<" + f[0] + "|LG|1|" + acc[1] + "*" + acc[2] + "|" + GEOFENCE_RADIUS + ">");
                else
                    send("<" + f[0] + "|LG|2|||>");
            } else {
                send("<" + f[0] + "|" + f[1] + "|1>");
            }
        }                                       // "<...>" frames are the device's acks to pushes: logged only
    }

    /** Writes text to the connected device as it is; false when none is connected. */
    public boolean send(String frame) {
        Socket s = client;
        if (s == null) return false;
        try {
            synchronized (this) {
                OutputStream os = s.getOutputStream();
                os.write(frame.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            record("sent " + frame);
            return true;
        } catch (IOException e) {
            record("send failed: " + frame + ": " + e);
            return false;
        }
    }

    private void closeClient() {
        Socket s = client;
        client = null;
        deviceId = null;
        try { if (s != null) s.close(); } catch (IOException ignored) { }
    }

    private static int indexOfAny(CharSequence s, String chars, int from) {
        for (int i = from; i < s.length(); i++) if (chars.indexOf(s.charAt(i)) >= 0) return i;
        return -1;
    }

    private void record(String line) {
        log.add(line);
        if (echo) System.out.println(line);
    }

    public static void main(String[] args) throws IOException {
        DispatchServer server = new DispatchServer();
        server.echo = true;
        server.start();
        System.out.println("Dispatch server on 127.0.0.1:" + server.port + ", registration on http://127.0.0.1:"
                + server.httpPort + "/ApkDevice/Register. Type: job <id> <pickup place>");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; ) {
            String[] p = line.trim().split("\\s+", 3);
            if (p.length == 3 && p[0].equals("job") && p[1].matches("\\d+")) {
                String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                if (!server.pushNewJob(Integer.parseInt(p[1]), p[2], time)) System.out.println("no device connected");
            } else if (!line.isBlank()) {
                System.out.println("usage: job <id> <pickup place>");
            }
        }
        try { Thread.currentThread().join(); } catch (InterruptedException ignored) { }  // no stdin: run until killed
    }
}

/*
 * Stand-in for the building's portal server, which commands the building's devices and can't be had
 * here. It answers the HTTPS JSON POSTs that PortalApi sends to https://<server>/ehome2/... from
 * state loaded from stubs/host/portal-data.json and changed by earlier requests. It listens on
 * 127.0.0.1 with the certificate in stubs/host/portal-server.p12; the client JVM trusts it through
 * -Djavax.net.ssl.trustStore=stubs/host/portal-trust.p12 (password changeit).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalServer {
    /** Each accepted SetDevice request as "DeviceType ID Action Mode" (absent fields left out). */
    public static final List<String> lastCommands = Collections.synchronizedList(new ArrayList<>());
    /** Requests received, counted as they arrive (before the state's lock is taken). */
    public static final AtomicInteger requests = new AtomicInteger();
    /** When set, every request is answered with this body and 502, as a proxy's error page is. */
    public static volatile String errorPage;

    private static final File DIR = new File(System.getProperty("portal.dir", "stubs/host"));
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    /** Reserve receives this form; reservations are stored and answered in the second one. */
    private static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    private static final DateTimeFormatter STORED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static HttpsServer server;
    private static JSONObject state;

    private PortalServer() {
    }

    /** Starts on the port in args[0] (default 8443) and blocks. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Portal stand-in at https://127.0.0.1:" + port() + "/ehome2/");
        Thread.currentThread().join();
    }

    /** Loads the data file and listens on 127.0.0.1:port (0 picks a free port); returns the port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        reset();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "portal-server.p12"))) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, STORE_PASSWORD);
        // The first provider serves TLS: SunJSSE in a plain JVM, Conscrypt in a Robolectric test.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // A first engine builds SunJSSE's tables now: built after Robolectric puts Conscrypt first
        // (a server started in @BeforeClass), they fail and every handshake is reset.
        ssl.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/ehome2/", PortalServer::handle);
        server.start();
        return port();
    }

    public static synchronized int port() {
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Reloads the data file, dropping every change and recorded command. */
    public static synchronized void reset() throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(new File(DIR, "portal-data.json").toPath()),
                StandardCharsets.UTF_8));
        lastCommands.clear();
        requests.set(0);
        errorPage = null;
    }

    /** The live state (layout of portal-data.json); lock PortalServer.class while changing it. */
    public static synchronized JSONObject state() {
        return state;
    }

    /** Changes a password, so later requests with the old one fail as after a change on the portal. */
    public static synchronized void setPassword(String account, String password) throws JSONException {
        state.getJSONObject("accounts").getJSONObject(account).put("password", password);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int code = 200;
        String answer = errorPage;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (answer != null) {
                code = 502;
            } else {
                answer = respond(exchange.getRequestURI().getPath().substring("/ehome2/".length()), new JSONObject(body));
                if (answer == null) {
                    code = 404;
                    answer = "{\"Status\":\"Not found\"}";
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = "{\"Status\":" + JSONObject.quote(e.toString()) + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static synchronized String respond(String path, JSONObject request) throws Exception {
        String name = request.optString("Account");
        JSONObject account = state.getJSONObject("accounts").optJSONObject(name);
        boolean valid = account != null && account.getString("password").equals(request.optString("Password"));
        // The control pages answer bad credentials with Fail; the poll and facility screens compare Failure.
        switch (path) {
            case "control/Login.php":
                return (valid ? login() : status("Fail")).toString();
            case "control/GetDeviceInfo.php":
                return (valid ? deviceInfo(request) : status("Fail")).toString();
            case "control/SetDevice.php":
                return (valid ? setDevice(request) : status("Fail")).toString();
            case "control/GetMessages.php":
                return (valid ? status("Success").put("Messages", state.getJSONArray("messages")) : status("Fail")).toString();
            case "control/Poll.php":
                return (valid ? poll(request.getJSONObject("Parameter"), name) : status("Failure")).toString();
            case "facility/main.php":
                return (valid ? facility(request, name, account) : status("Failure")).toString();
            default:
                return null;
        }
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("Status", status);
    }

    private static JSONArray list(String key) throws JSONException {
        return state.getJSONArray(key);
    }

    private static JSONArray devices(String type) throws JSONException {
        JSONArray devices = state.getJSONObject("devices").optJSONArray(type);
        return devices != null ? devices : new JSONArray();
    }

    /** The first object of items whose key reads as value, or null. */
    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject login() throws JSONException {
        JSONArray deviceList = new JSONArray();
        JSONObject devices = state.getJSONObject("devices");
        for (Iterator<String> types = devices.keys(); types.hasNext(); ) {
            String type = types.next();
            deviceList.put(new JSONObject().put(type, devices.getJSONArray(type)));
        }
        return status("Success").put("DeviceList", deviceList);
    }

    private static JSONObject deviceInfo(JSONObject request) throws JSONException {
        switch (request.optString("DeviceType")) {
            case "Light":
                return status("Success").put("Light", devices("Light"));
            case "Security":
                // Loop lists the Security entries in login order, each with its Status and Detect.
                return status("Success").put("Security", state.getString("security")).put("Loop", devices("Security"));
            default:
                return status("Unknown device type");
        }
    }

    private static JSONObject setDevice(JSONObject request) throws JSONException {
        String type = request.optString("DeviceType");
        String id = request.optString("ID");
        String action = request.optString("Action");
        String mode = request.optString("Mode");
        switch (type) {
            case "Light":
                JSONObject light = find(devices("Light"), "ID", id);
                if (light == null) {
                    return status("No such device");
                }
                if (!action.equals("On") && !action.equals("Off")) {
                    return status("Unknown action");
                }
                light.put("Status", action);
                break;
            case "Security":
                if (!action.equals("On") && !action.equals("Off")) {
                    return status("Unknown action");
                }
                state.put("security", action);
                break;
            case "Loop":
                // Action holds one 0/1 detect flag for each Index 0..7 of the device's loops.
                String[] flags = action.trim().split("\\s+");
                if (flags.length != 8) {
                    return status("Unknown action");
                }
                boolean found = false;
                for (int i = 0; i < devices("Security").length(); i++) {
                    JSONObject loop = devices("Security").getJSONObject(i);
                    if (loop.optString("ID").equals(id)) {
                        loop.put("Detect", Integer.parseInt(flags[loop.getInt("Index")]));
                        found = true;
                    }
                }
                if (!found) {
                    return status("No such device");
                }
                break;
            case "Situation":
                if (find(devices("Situation"), "Mode", mode) == null) {
                    return status("Unknown mode");
                }
                break;
            case "AC":
            case "Curtain":
            case "Gas":
            case "Door":
                if (find(devices(type), "ID", id) == null) {
                    return status("No such device");
                }
                break;
            default:
                return status("Unknown device type");
        }
        lastCommands.add(Stream.of(type, id, action, mode).filter(s -> !s.isEmpty()).collect(Collectors.joining(" ")));
        return status("Success");
    }

    private static JSONObject poll(JSONObject parameter, String name) throws JSONException {
        String type = parameter.optString("Type");
        JSONObject answers = state.getJSONObject("answers");
        if (type.equals("PollList")) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < list("polls").length(); i++) {
                JSONObject poll = list("polls").getJSONObject(i);
                JSONObject votes = answers.optJSONObject(poll.getString("UUID"));
                result.put(new JSONObject(poll.toString()).put("IsAns", votes != null && votes.has(name) ? 1 : 0));
            }
            return status("Success").put("Result", result);
        }
        String uuid = parameter.optString("UUID");
        JSONObject poll = find(list("polls"), "UUID", uuid);
        if (poll == null) {
            return status("No such poll");
        }
        JSONArray options = poll.getJSONArray("Options");
        if (!answers.has(uuid)) {
            answers.put(uuid, new JSONObject());
        }
        JSONObject votes = answers.getJSONObject(uuid);
        switch (type) {
            case "Poll":
                return status("Success").put("Result", poll);
            case "PollSet":
                // Ans is the position of the chosen option.
                int answer = parameter.getInt("Ans");
                if (answer < 0 || answer >= options.length()) {
                    return status("Invalid answer");
                }
                votes.put(name, answer);
                return status("Success");
            case "PollResult":
                int[] counts = new int[options.length()];
                for (Iterator<String> voters = votes.keys(); voters.hasNext(); ) {
                    counts[votes.getInt(voters.next())]++;
                }
                JSONObject result = new JSONObject(poll.toString());
                for (int i = 0; i < counts.length; i++) {
                    long percent = votes.length() == 0 ? 0 : Math.round(100.0 * counts[i] / votes.length());
                    result.getJSONArray("Options").getJSONObject(i).put("Percent", percent + "%");
                }
                return status("Success").put("Result", result);
            default:
                return status("Unknown type");
        }
    }

    private static JSONObject facility(JSONObject request, String name, JSONObject account) throws JSONException {
        String parameter = request.optString("Parameter");
        JSONArray reservations = list("reservations");
        String command = request.optString("Command");
        switch (command.equals("Query") ? parameter : command) {
            case "Facility":
                return status("Success").put("Result", list("facilities"));
            case "Point":
                return status("Success").put("Result", account.getInt("points"));
            case "Reservation":
                // Past and upcoming ones alike; the app splits them by "to".
                JSONArray result = new JSONArray();
                for (int i = 0; i < reservations.length(); i++) {
                    JSONObject reservation = reservations.getJSONObject(i);
                    if (reservation.getString("account").equals(name)) {
                        String facility = find(list("facilities"), "fid", reservation.getString("fid")).getString("name");
                        result.put(new JSONObject(reservation.toString()).put("name", facility));
                    }
                }
                return status("Success").put("Result", result);
            case "Reserve":
                return reserve(new JSONObject(parameter), name, account);
            case "Cancel":
                for (int i = 0; i < reservations.length(); i++) {
                    JSONObject reservation = reservations.getJSONObject(i);
                    if (reservation.getString("uuid").equals(parameter) && reservation.getString("account").equals(name)) {
                        reservations.remove(i);
                        account.put("points", account.getInt("points") + reservation.getInt("cost"));
                        return status("Success");
                    }
                }
                return status("No such reservation");
            default:
                return status("Unknown command");
        }
    }

    /** Books a facility within its opening hours and free of other bookings, for cost points per started half hour. */
    private static JSONObject reserve(JSONObject parameter, String name, JSONObject account) throws JSONException {
        JSONObject facility = find(list("facilities"), "fid", parameter.optString("fid"));
        if (facility == null) {
            return status("No such facility");
        }
        LocalDateTime from = LocalDateTime.parse(parameter.getString("from"), APP_TIME);
        LocalDateTime to = LocalDateTime.parse(parameter.getString("to"), APP_TIME);
        if (!from.isBefore(to) || from.toLocalTime().isBefore(LocalTime.parse(facility.getString("open")))
                || to.isAfter(from.toLocalDate().atTime(LocalTime.parse(facility.getString("close"))))) {
            return status("Outside opening hours");
        }
        JSONArray reservations = list("reservations");
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject other = reservations.getJSONObject(i);
            if (other.getInt("fid") == facility.getInt("fid")
                    && LocalDateTime.parse(other.getString("from"), STORED_TIME).isBefore(to)
                    && from.isBefore(LocalDateTime.parse(other.getString("to"), STORED_TIME))) {
                return status("Time slot taken");
            }
        }
        int cost = facility.getInt("cost") * (int) ((Duration.between(from, to).toMinutes() + 29) / 30);
        if (account.getInt("points") < cost) {
            return status("Insufficient points");
        }
        account.put("points", account.getInt("points") - cost);
        reservations.put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("fid", facility.getInt("fid"))
                .put("account", name).put("from", from.format(STORED_TIME)).put("to", to.format(STORED_TIME))
                .put("cost", cost));
        return status("Success");
    }
}

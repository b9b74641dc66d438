// Replacement for the app's backend, which can't be had: one small HTTP server with in-memory data (what the app sent) and content.json (what an operator enters).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Routes are looked up by exact path, then by the longest registered prefix ending in "/" (the
 * rest of the path is {@link Req#tail}). Every route gets one parameter map merged from the query
 * string, a urlencoded form and a JSON object body, and answers GET, POST and PUT alike with 200.
 * Times it writes are "yyyy-MM-dd HH:mm:ss", days "yyyy-MM-dd".
 */
public class StubServer {

    interface Route {
        Object handle(Req r) throws Exception;
    }

    static class Req {
        final Map<String, String> params = new HashMap<>();
        String tail = "";
        byte[] body;
        String contentType;
        String base;

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int intP(String name, int def) {
            try {
                return Integer.parseInt(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** Full URL of a stored key (content image keys are relative; full URLs pass through). */
        String fileUrl(String key) {
            return key.startsWith("http") ? key : base + "/files/" + key;
        }
    }

    static final String DEFAULT_AVATAR = "avatar/default_avatar.png";

    static class Account {
        String id, phone, password, token;
        long createAt = System.currentTimeMillis();
        final Map<String, String> profile = new HashMap<>();
    }

    static class Device {
        String accountId, deviceId, deviceName, type;
    }

    static class Record {
        String accountId;
        long at;
        final Map<String, String> f = new HashMap<>();
    }

    static class Like {
        String fromId, toId, kind;
        long at = System.currentTimeMillis();
    }

    static class Race {
        String accountId, enemyId, result;
        int enemyTime, spendTime = -1;
        long at = System.currentTimeMillis(), finishedAt;
    }

    // in-memory data, touched only by the server's one dispatch thread
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Device> devices = new ArrayList<>();
    final List<Record> records = new ArrayList<>();
    final List<Like> likes = new ArrayList<>();
    final List<Race> races = new ArrayList<>();
    final List<JSONObject> posts = new ArrayList<>();
    final List<JSONObject> coupons = new ArrayList<>();
    final List<JSONObject> phoneStats = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final JSONObject content;

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();

    private StubServer(int port) throws Exception {
        content = new JSONObject(loadContent());
        JSONObject contentFiles = content.optJSONObject("files");
        if (contentFiles != null) {
            for (Iterator<String> it = contentFiles.keys(); it.hasNext(); ) {
                String key = it.next();
                files.put(key, Base64.getDecoder().decode(contentFiles.getString(key)));
            }
        }
        route("/upload", this::upload);
        route("/files/", this::file);
        AccountRoutes.register(this);
        SportRoutes.register(this);
        ContentRoutes.register(this);
        loadRiders();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /**
     * content.json "riders": other users, registered and their rides uploaded through the routes
     * as the app does, just finished; a ride with "raceAgainst" (another rider's phone) is the
     * finishing ride of a PK race against that rider.
     */
    private void loadRiders() throws Exception {
        JSONArray riders = content.optJSONArray("riders");
        for (int i = 0; riders != null && i < riders.length(); i++) {
            JSONObject rider = riders.getJSONObject(i);
            String phone = rider.getString("phone");
            call("/api/user/register", "", new JSONObject().put("username", phone).put("password", rider.getString("password")));
            call("/api/user/info/", accountByPhone(phone).id + "/" + phone, rider.getJSONObject("profile"));
        }
        for (int i = 0; riders != null && i < riders.length(); i++) {
            JSONObject rider = riders.getJSONObject(i);
            String id = accountByPhone(rider.getString("phone")).id;
            JSONArray rides = rider.getJSONArray("rides");
            for (int k = 0; k < rides.length(); k++) {
                JSONObject ride = rides.getJSONObject(k);
                if (ride.has("raceAgainst")) {
                    call("/api/pk/enemyMatch", "", new JSONObject().put("accountId", id).put("enemyId", accountByPhone(ride.getString("raceAgainst")).id));
                }
                long end = System.currentTimeMillis();
                call("/api/record/upload", "", ride.put("accountId", id)
                        .put("startTime", time(end - ride.getLong("sumDuration") * 1000)).put("endTime", time(end)));
            }
        }
    }

    private void call(String path, String tail, JSONObject params) throws Exception {
        Req r = new Req();
        r.tail = tail;
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            r.params.put(key, String.valueOf(params.get(key)));
        }
        routes.get(path).handle(r);
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] a) {
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port());
    }

    void route(String path, Route r) {
        routes.put(path, r);
    }

    private static String loadContent() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/server/content.json");
        byte[] bytes = in != null ? readAll(in) : Files.readAllBytes(new File("stubs/server/server/content.json").toPath());
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Req r = new Req();
        Route route = routes.get(path);
        if (route == null) {
            String best = null;
            for (String key : routes.keySet()) {
                if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            if (best != null) {
                route = routes.get(best);
                r.tail = path.substring(best.length());
            }
        }
        if (route == null) {
            reply(ex, 404, "text/plain", "no route".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.body = readAll(ex.getRequestBody());
        try {
            parseParams(r, ex.getRequestURI().getRawQuery());
            Object out = route.handle(r);
            if (out instanceof byte[]) {
                reply(ex, 200, imageType((byte[]) out), (byte[]) out);
            } else if (out == null) {
                reply(ex, 404, "text/plain", new byte[0]);
            } else {
                reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parseParams(Req r, String query) throws Exception {
        putPairs(r.params, query);
        String type = r.contentType == null ? "" : r.contentType.toLowerCase();
        if (type.contains("x-www-form-urlencoded")) {
            putPairs(r.params, new String(r.body, StandardCharsets.UTF_8));
        } else if (r.body.length > 0 && r.body[0] == '{') {
            JSONObject json = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = json.get(key);
                if (v != JSONObject.NULL) r.params.put(key, String.valueOf(v));
            }
        }
    }

    private static void putPairs(Map<String, String> map, String pairs) throws IOException {
        if (pairs == null || pairs.isEmpty()) return;
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        in.close();
        return buf.toByteArray();
    }

    // ---- uploads: the Qiniu SDK's form upload (multipart: token, key, file); the file's bytes are
    // served back at /files/<key> ----

    private Object upload(Req r) throws Exception {
        // The multipart token field is put into the parameters but never checked, unlike Qiniu's
        // form upload, which rejects an upload whose token is missing or invalid.
        byte[] data = multipart(r);
        String key = r.p("key").isEmpty() ? "upload/" + UUID.randomUUID() : r.p("key");
        files.put(key, data);
        StringBuilder hash = new StringBuilder();
        // The hash returned is the lowercase hex SHA-1 of the uploaded bytes, unlike Qiniu, whose
        // hash is its own etag: a URL-safe Base64 text built from SHA-1 digests of the file's
        // blocks.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hash.append(String.format("%02x", b));
        return new JSONObject().put("key", key).put("hash", hash.toString());
    }

    /** Puts a multipart body's text fields into the parameters and returns its file part's bytes. */
    private static byte[] multipart(Req r) {
        String boundary = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        byte[] file = new byte[0];
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headEnd < 0 || !name.find() || name.start() > headEnd) continue;
            String value = part.substring(headEnd + 4, part.length() - 2);
            if (part.substring(0, headEnd).contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                r.params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private Object file(Req r) {
        return files.get(r.tail);
    }

    private static String imageType(byte[] b) {
        if (b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) return "image/jpeg";
        return "application/octet-stream";
    }

    // ---- shared helpers for the route files ----

    Account account(String id) {
        return id == null ? null : accounts.get(id);
    }

    Account accountByPhone(String phone) {
        for (Account a : accounts.values()) {
            if (a.phone.equals(phone)) return a;
        }
        return null;
    }

    /** A profile value, or JSON null when the user never set it (the app tests the text "null"). */
    static Object val(Account a, String key) {
        String v = a.profile.get(key);
        return v == null ? JSONObject.NULL : v;
    }

    static String text(Account a, String key) {
        String v = a.profile.get(key);
        return v == null ? "" : v;
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
    }

    /** Epoch ms of a time text (epoch digits or yyyy-MM-dd[ HH:mm[:ss]]), else the fallback. */
    static long parseTime(String s, long fallback) {
        s = s == null ? "" : s.trim();
        if (s.matches("\\d{10}")) return Long.parseLong(s) * 1000;
        if (s.matches("\\d{13}")) return Long.parseLong(s);
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(f);
                format.setLenient(false);
                return format.parse(s).getTime();
            } catch (java.text.ParseException ignored) {
            }
        }
        return fallback;
    }

    /** Start (epoch ms) of the ranking period: 1 today, 2 this week (from Monday), 3 this month, else 0. */
    static long periodStart(int type) {
        LocalDate today = LocalDate.now();
        LocalDate from;
        if (type == 1) from = today;
        else if (type == 2) from = today.with(DayOfWeek.MONDAY);
        else if (type == 3) from = today.withDayOfMonth(1);
        else return 0;
        return from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A 1-based page of rows: total = number of pages, currentPage, data. */
    static JSONObject page(List<JSONObject> rows, int page, int size) throws JSONException {
        if (page < 1) page = 1;
        if (size < 1) size = 10;
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) data.put(rows.get(i));
        return new JSONObject().put("total", (rows.size() + size - 1) / size).put("currentPage", page).put("data", data);
    }

    /** Copies the named fields of an item of content.json. */
    static JSONObject pick(JSONObject src, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, src.opt(k));
        return o;
    }

    private HttpServer reopened;
    private int closedPort;

    /** Takes the server off its port (calls fail as when it can't be reached) or puts it back on, data kept. */
    public synchronized void setReachable(boolean reachable) throws IOException {
        if (!reachable && closedPort == 0) {
            closedPort = port();
            (reopened != null ? reopened : http).stop(0);
        } else if (reachable && closedPort != 0) {
            reopened = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort), 0);
            reopened.createContext("/", this::serve);
            reopened.start();
            closedPort = 0;
        }
    }
}

/*
 * Stand-in for the operator's server, for local runs and tests of the app: the REST API under
 * http://127.0.0.1:<httpPort>/api/v2/, the Pusher channel auth at /broadcasting/auth/pusher and a
 * Pusher-protocol push socket (wss://127.0.0.1:<socketPort>/app/key). Its state starts from the seed
 * file (system property standin.seed, default stubs/server/seed.json) and is kept in memory.
 *
 * Start it from the project root (the jars are the app's own gson 2.8.9 and Java-WebSocket 1.4.0, with slf4j-api):
 *   M=~/.m2/repository; CP=$M/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar:$M/org/java-websocket/Java-WebSocket/1.4.0/Java-WebSocket-1.4.0.jar:$M/org/slf4j/slf4j-api/1.7.25/slf4j-api-1.7.25.jar
 *   javac -cp $CP -d /tmp/standin stubs/server/standin/*.java && java -cp /tmp/standin:$CP standin.Server [8088 [8089]]
 * and point the app at it with -Dmbt.baseUrl=http://127.0.0.1:8088/ -Dmbt.socketHost=127.0.0.1 -Dmbt.socketPort=8089.
 * In a test: Server s = Server.start(0, 0); ... s.httpPort(), s.socketPort(), s.lastCode(phoneOrEmail),
 * s.lastCaptcha(phone); s.minVersion(v) (older apps are told to update); s.maintenance(on) (every call 503); s.stop();
 * At first start the socket's certificate is made with keytool in target/standin/; the app side trusts it with
 * -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin.
 * Codes it "sends" (SMS, e-mail, voice call) and the e-mail confirmation link (GET api/v2/email/verify/<token>) are
 * printed to System.out.
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server {
    static final String APP_KEY = "key";
    static final String SECRET = "standin-secret";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final State state;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Socket socket;
    private final List<Route> routes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        Server s = start(httpPort, socketPort);
        System.out.println("standin: REST   http://127.0.0.1:" + s.httpPort() + "/api/v2/");
        System.out.println("standin: auth   http://127.0.0.1:" + s.httpPort() + "/broadcasting/auth/pusher");
        System.out.println("standin: socket wss://127.0.0.1:" + s.socketPort() + "/app/" + APP_KEY);
    }

    public static Server start(int httpPort, int socketPort) throws Exception {
        return new Server(httpPort, socketPort);
    }

    private Server(int httpPort, int socketPort) throws Exception {
        String seedPath = System.getProperty("standin.seed", "stubs/server/seed.json");
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        socket = new Socket(socketPort);
        state = new State(seed, socket);
        new AuthApi(this, state);
        new ContractApi(this, state);
        new InfoApi(this, state);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        state.baseUrl = "http://127.0.0.1:" + httpPort() + "/";
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int socketPort() { return socket.boundPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        state.shutdown();
        socket.shutdown();
    }

    /** The last code the stand-in "sent" to this phone or e-mail (SMS, 2FA, voice), or null. */
    public String lastCode(String phoneOrEmail) {
        synchronized (state) { return state.codes.get(phoneOrEmail); }
    }

    /** The text of the newest captcha image made for this phone, or null. */
    public String lastCaptcha(String phone) {
        synchronized (state) { return state.codes.get("captcha:" + phone); }
    }

    /** Who registered this FCM token for pushes: the user's id, "" for a guest, null if nobody did. */
    public String deviceOwner(String fcmToken) {
        synchronized (state) {
            for (Map.Entry<String, JsonObject> e : state.pending.entrySet()) {
                JsonObject d = e.getValue();
                if (e.getKey().startsWith("device:") && fcmToken.equals(State.s(d, "fcm_token"))) {
                    String user = State.s(d, "user_id");
                    return user == null ? "" : user;
                }
            }
            return null;
        }
    }

    /** Sets the oldest app version still served (seed: config.version); an older app is told force_update. */
    public void minVersion(String version) {
        synchronized (state) { state.cfg.addProperty("version", version); }
    }

    /** While on, every REST call is answered 503 (maintenance). */
    public void maintenance(boolean on) {
        synchronized (state) { state.cfg.addProperty("maintenance", on); }
    }

    // ---- routing ----

    interface Handler { JsonElement handle(Req r) throws Exception; }

    private record Route(String verb, Pattern path, boolean auth, Handler handler) {}

    /** An error reply: HTTP status with {"message": ...}, as the app's RestFactory shows it. */
    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static final class Req {
        String verb, path, host, token;
        Matcher m;
        Map<String, List<String>> query = new HashMap<>();
        JsonObject body = new JsonObject();
        Map<String, String> form = new HashMap<>();
        JsonObject user;

        String p(int i) { return m.group(i); }
        String q(String k) { List<String> v = query.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
        List<String> qs(String k) { return query.getOrDefault(k, List.of()); }
        int page() { try { return Math.max(1, Integer.parseInt(q("page"))); } catch (Exception e) { return 1; } }
        String s(String k) { return State.s(body, k); }
        /** The body's string value, 422 when it is missing or blank. */
        String need(String k) {
            String v = s(k);
            if (v == null || v.trim().isEmpty()) throw new Fail(422, "The " + k + " field is required.");
            return v.trim();
        }
    }

    /** Registers a route under /api/v2/; auth = a valid Bearer token is required (401 otherwise). */
    void on(String verb, String regex, boolean auth, Handler h) {
        routes.add(new Route(verb, Pattern.compile(regex), auth, h));
    }

    /** A picture the seed names (a news image): a plain coloured card with its name on it. */
    private void image(HttpExchange ex, String path) throws IOException {
        System.setProperty("java.awt.headless", "true");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 320, 160);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 22));
        g.drawString(path.substring(path.lastIndexOf('/') + 1), 16, 90);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        System.out.println("standin: GET " + path + " -> 200");
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, out.size());
        try (OutputStream os = ex.getResponseBody()) { out.writeTo(os); }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement out;
        Req r = new Req();
        try {
            r.verb = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath();
            if (raw.startsWith("/images/")) { image(ex, raw); return; }
            r.host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1:" + httpPort());
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (text.trim().startsWith("{")) r.body = JsonParser.parseString(text).getAsJsonObject();
            else parseForm(text, r.form);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) r.token = auth.substring(7).trim();
            synchronized (state) {
                state.tick();
                if (r.token != null) r.user = state.userByToken(r.token);
                out = dispatch(raw, r);
            }
        } catch (Fail f) {
            status = f.status;
            out = State.o("message", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = State.o("message", "Server error: " + e);
        }
        System.out.println("standin: " + r.verb + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JsonElement dispatch(String raw, Req r) throws Exception {
        if (raw.equals("/broadcasting/auth/pusher") && r.verb.equals("POST")) return channelAuth(r);
        if (!raw.startsWith("/api/v2/")) throw new Fail(404, "Not found");
        if (State.b(state.cfg, "maintenance")) throw new Fail(503, "Service is under maintenance.");
        r.path = URLDecoder.decode(raw.substring("/api/v2/".length()), StandardCharsets.UTF_8);
        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.path.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.verb.equals(r.verb)) continue;
            if (rt.auth && r.user == null) throw new Fail(401, "Unauthenticated.");
            r.m = m;
            return rt.handler.handle(r);
        }
        throw new Fail(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
    }

    /** Pusher private-channel auth: only the caller's own token and user channels are signed. */
    private JsonElement channelAuth(Req r) {
        if (r.user == null) throw new Fail(401, "Unauthenticated.");
        String channel = r.form.get("channel_name"), socketId = r.form.get("socket_id");
        if (channel == null || socketId == null) throw new Fail(422, "channel_name and socket_id are required.");
        boolean own = channel.equals("private-token." + r.token) || channel.equals("private-user." + State.s(r.user, "id"));
        if (!own) throw new Fail(403, "Forbidden channel");
        return State.o("auth", APP_KEY + ":" + sign(socketId + ":" + channel));
    }

    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseQuery(String raw, Map<String, List<String>> into) {
        if (raw == null) return;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static void parseForm(String raw, Map<String, String> into) {
        Map<String, List<String>> m = new HashMap<>();
        parseQuery(raw, m);
        m.forEach((k, v) -> into.put(k, v.get(0)));
    }

    /** A Laravel page of the list: page 0 counts as 1, next_page_url is null on the last page. */
    JsonObject page(Req r, List<? extends JsonElement> all) {
        int perPage = state.cfgInt("per_page", 10), page = r.page();
        int from = Math.min(all.size(), (page - 1) * perPage), to = Math.min(all.size(), from + perPage);
        JsonArray data = new JsonArray();
        all.subList(from, to).forEach(data::add);
        String next = null;
        if (to < all.size()) {
            StringBuilder url = new StringBuilder("http://" + r.host + "/api/v2/" + r.path + "?page=" + (page + 1));
            r.query.forEach((k, vs) -> {
                if (!k.equals("page")) for (String v : vs) url.append('&').append(enc(k)).append('=').append(enc(v));
            });
            next = url.toString();
        }
        return State.o("current_page", page, "data", data, "next_page_url", next,
                "per_page", perPage, "total", all.size(), "last_page", Math.max(1, (all.size() + perPage - 1) / perPage));
    }
}

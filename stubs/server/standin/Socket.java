/*
 * Runs a local TLS WebSocket server for the Pusher protocol. Each connection under /app/key gets a
 * socket_id, private channels subscribe only with the HMAC that Server.sign gives for
 * socket_id:channel, and publish frames events to subscribers. The certificate is made once with
 * the JDK's keytool, and the constructor waits for onStart.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static standin.State.o;
import static standin.State.s;

/**
 * The push socket in the Pusher protocol as pusher-java-client 2.2.1 speaks it, over TLS: connection_established
 * with a socket_id, pusher:subscribe of private channels checked against the signature the REST side gave
 * (/broadcasting/auth/pusher), pusher:ping/pong, and events published to the subscribed connections.
 */
final class Socket extends WebSocketServer {
    static final String DIR = "target/standin", PASSWORD = "standin";
    private final Map<WebSocket, String> socketIds = new HashMap<>();
    private final Map<WebSocket, Set<String>> channels = new HashMap<>();
    private final Object lock = new Object();
    private final CountDownLatch started = new CountDownLatch(1);
    private final int port;
    private int seq;

    Socket(int port) throws Exception {
        super(new InetSocketAddress("127.0.0.1", port == 0 ? freePort() : port));
        this.port = getAddress().getPort();
        setReuseAddr(true);
        // TLS 1.2 only: the 1.4.0 server's SSL channel stalls now and then in TLS 1.3 handshakes.
        SSLParameters tls = new SSLParameters();
        tls.setProtocols(new String[]{"TLSv1.2"});
        setWebSocketFactory(new SSLParametersWebSocketServerFactory(sslContext(), tls));
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("socket did not start");
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    int boundPort() { return port; }

    void shutdown() {
        try { stop(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The server certificate (SAN 127.0.0.1, localhost), made once with keytool, plus a trust store holding it. */
    private static SSLContext sslContext() throws Exception {
        File dir = new File(DIR), keys = new File(dir, "keystore.p12"), trust = new File(dir, "truststore.p12"), cert = new File(dir, "standin.crt");
        if (!keys.exists() || !trust.exists()) {
            dir.mkdirs();
            keys.delete();
            trust.delete();
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost, O=standin", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            System.out.println("standin: made the socket certificate in " + dir.getAbsolutePath());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    // ---- protocol ----

    private static String frame(String event, String channel, String data) {
        JsonObject o = o("event", event, "data", data);
        if (channel != null) o.addProperty("channel", channel);
        return Server.GSON.toJson(o);
    }

    @Override
    public void onStart() { started.countDown(); }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (!path.startsWith("/app/" + Server.APP_KEY)) {
            conn.send(frame("pusher:error", null, Server.GSON.toJson(o("message", "Could not find app by key", "code", 4001))));
            conn.close(4001, "Could not find app by key");
            return;
        }
        String id;
        synchronized (lock) {
            id = (++seq) + "." + (100000 + new Random().nextInt(900000));
            socketIds.put(conn, id);
            channels.put(conn, new HashSet<>());
        }
        conn.send(frame("pusher:connection_established", null, Server.GSON.toJson(o("socket_id", id, "activity_timeout", 120))));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg;
        try { msg = JsonParser.parseString(message).getAsJsonObject(); } catch (Exception e) { return; }
        String event = s(msg, "event");
        JsonElement raw = msg.get("data");
        JsonObject data = raw == null || raw.isJsonNull() ? new JsonObject()
                : raw.isJsonObject() ? raw.getAsJsonObject()
                : raw.getAsString().startsWith("{") ? JsonParser.parseString(raw.getAsString()).getAsJsonObject() : new JsonObject();
        // Any other event, client- events included, is dropped without reply, whereas the Pusher
        // service can relay client events to other subscribers of private and presence channels
        // when the app enables them.
        if ("pusher:ping".equals(event)) {
            conn.send(frame("pusher:pong", null, "{}"));
        } else if ("pusher:subscribe".equals(event)) {
            String channel = s(data, "channel"), auth = s(data, "auth");
            String expected;
            synchronized (lock) { expected = Server.APP_KEY + ":" + Server.sign(socketIds.get(conn) + ":" + channel); }
            // Only private- channels are checked, so a presence- channel subscribes here with no
            // signature or channel_data, which the Pusher service requires.
            if (channel == null || (channel.startsWith("private-") && !expected.equals(auth))) {
                conn.send(frame("pusher:error", null, Server.GSON.toJson(o("message", "Invalid signature for " + channel, "code", null))));
                System.out.println("standin: socket refused " + channel);
                return;
            }
            synchronized (lock) { channels.get(conn).add(channel); }
            conn.send(frame("pusher_internal:subscription_succeeded", channel, "{}"));
            System.out.println("standin: socket " + socketIds.get(conn) + " subscribed " + channel);
        } else if ("pusher:unsubscribe".equals(event)) {
            synchronized (lock) { channels.get(conn).remove(s(data, "channel")); }
        }
    }

    /** Sends the event to every connection subscribed to the channel; returns how many got it. */
    int publish(String channel, String event, String data) {
        List<WebSocket> to = new ArrayList<>();
        synchronized (lock) { channels.forEach((conn, chs) -> { if (chs.contains(channel)) to.add(conn); }); }
        String f = frame(event, channel, data);
        for (WebSocket conn : to) if (conn.isOpen()) conn.send(f);
        return to.size();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) { socketIds.remove(conn); channels.remove(conn); }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) System.out.println("standin: socket error " + ex);
    }
}

/*
 * Stand-in for the install-referrer hosts tracking.example and sessions.example (not reachable),
 * on 127.0.0.1: it gives out session keys (paypal/sesion.php) and keeps the referrers reported
 * (referrer.php), each as its query. The setting pref_tracking_server points the app at it.
 */
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {

    private final HttpServer server;
    private final List<String> referrers = new CopyOnWriteArrayList<>();

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/paypal/sesion.php", exchange -> answer(exchange, UUID.randomUUID().toString().substring(0, 12)));
        server.createContext("/referrer.php", exchange -> {
            referrers.add(exchange.getRequestURI().getRawQuery());
            answer(exchange, "OK");
        });
        server.start();
    }

    /** The referrers reported, each as its query. */
    public List<String> referrers() {
        return referrers;
    }

    /** The address for the setting pref_tracking_server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

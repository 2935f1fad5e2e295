/*
 * Stand-in for the install-referrer hosts tracking.example and sessions.example, the remove-ads
 * code host api.example and the referral statistics host stats.example (not reachable), on
 * 127.0.0.1: it gives out session keys (paypal/sesion.php), keeps the referrers reported
 * (referrer.php), each as its query, shows each session a captcha (paypal/imagen.php), checks a
 * remove-ads code (paypal/consultar.php: a wrong captcha answers -3; like a licence server, it
 * takes no code: -1) and counts a referral link's installs from the referrers (ur/stats_ref.php).
 * The setting pref_tracking_server points the app at it.
 */
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class TrackingServer {

    private final HttpServer server;
    private static final Random RANDOM = new Random();

    private final List<String> referrers = new CopyOnWriteArrayList<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/paypal/sesion.php", exchange -> {
            String session = query(exchange, "sesion");
            answer(exchange, session != null && captchas.containsKey(session) ? session : UUID.randomUUID().toString().substring(0, 12));
        });
        server.createContext("/paypal/imagen.php", exchange -> {
            String text = String.valueOf(1000 + RANDOM.nextInt(9000));
            captchas.put(query(exchange, "sesion"), text);
            BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 80, 30);
            g.setColor(Color.BLACK);
            g.drawString(text, 20, 20);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        // A referral link's counts: installs whose referrer names the session (utm_content); it sees
        // no clicks but those of the installs.
        server.createContext("/ur/stats_ref.php", exchange -> {
            String session = "utm_content=" + query(exchange, "s") + "&";
            long installs = referrers.stream().filter(r -> (r + "&").contains(session)).count();
            answer(exchange, installs + "|" + installs);
        });
        server.createContext("/paypal/consultar.php", exchange -> {
            String captcha = captchas.remove(String.valueOf(query(exchange, "sesion")));
            answer(exchange, captcha == null || !captcha.equals(query(exchange, "clave")) ? "-3" : "-1");
        });
        server.createContext("/referrer.php", exchange -> {
            referrers.add(exchange.getRequestURI().getRawQuery());
            answer(exchange, "OK");
        });
        server.start();
    }

    /** The captcha last shown to a session, as the user would read it. */
    public String captcha(String session) {
        return captchas.get(session);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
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

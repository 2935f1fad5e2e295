/*
 * Stand-in for the app maker's host at ssl.scanner-app.example (not reachable), on 127.0.0.1: it
 * serves the daily list of beacon countries (zcountries.txt) and takes the beacons devices report
 * (zbeacon/query.php), answering "OK". The setting pref_scanner_server points the app at it.
 */
package scannerapp;

import static standin.Http.read;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerServer {

    private final HttpServer server;
    private volatile String countries = "";
    private final List<String> beacons = new CopyOnWriteArrayList<>();

    public ScannerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/zcountries.txt", exchange -> answer(exchange, countries));
        server.createContext("/zbeacon/query.php", exchange -> {
            beacons.add(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            answer(exchange, "OK");
        });
        server.start();
    }

    /** The country list served, as the file holds it (codes separated by commas). */
    public void countries(String list) {
        countries = list;
    }

    /** The beacon reports taken, each as the form it came in. */
    public List<String> beacons() {
        return beacons;
    }

    /** The address for the setting pref_scanner_server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}

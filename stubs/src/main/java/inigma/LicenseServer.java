/*
 * Stand-in for the iNigma engine's licence server (not reachable): it refuses every request on
 * 127.0.0.1. The native engine stand-in sends its licence requests here when the system property
 * inigma.license.server names its address.
 */
package inigma;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServer {

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    /** The address for the property inigma.license.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The paths and queries asked so far. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }
}

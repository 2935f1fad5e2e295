/*
 * Stand-in for the image server at ssl.barcode-host.example (not reachable): keeps uploaded images
 * in memory on 127.0.0.1, answers an upload with the image's address and serves it there. The app
 * reaches it when the setting pref_image_server names its address.
 */
package imagehost;

import static standin.Http.read;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ImageServer {

    private final HttpServer server;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public ImageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/i/load/load.php", exchange -> {
            // The multipart body read byte for byte as ISO-8859-1 text, so the file keeps its bytes
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String file = null;
            String ext = "";
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                if (part.startsWith("--")) {
                    break; // the closing boundary: what follows is no part of the form
                }
                int start = part.indexOf("\r\n\r\n");
                if (start < 0) {
                    continue;
                }
                String value = part.substring(start + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                if (part.contains("filename=")) {
                    file = value;
                } else if (part.contains("name=\"ext\"")) {
                    ext = value.trim();
                }
            }
            String answer = "";
            if (file != null && file.length() > 0) {
                String name = UUID.randomUUID().toString().substring(0, 8) + ext;
                images.put(name, file.getBytes(StandardCharsets.ISO_8859_1));
                answer = url() + "/i/" + name;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/i/", exchange -> {
            byte[] image = images.get(exchange.getRequestURI().getPath().substring(3));
            if (image == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
            }
            exchange.close();
        });
        server.start();
    }

    /** The address for the setting pref_image_server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}

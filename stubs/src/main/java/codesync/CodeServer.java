/*
 * Stand-in for the code server at ssl.codesync.example (not reachable): keeps xQR codes, short URLs,
 * synced history rows and settings in memory and answers their create, the xQR update and lookup,
 * the history list and delete, the settings, and the sync user's registration, on 127.0.0.1. It
 * also answers the message host's device registration (ssl.vendor.example/message/). The app
 * reaches it when the settings pref_code_server and pref_message_server name its address.
 */
package codesync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CodeServer {

    private final HttpServer server;
    private final Map<String, String> contents = new ConcurrentHashMap<>();
    private final Map<String, String> shortUrls = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> history = new ConcurrentHashMap<>();
    private volatile String settings;
    private final java.util.concurrent.atomic.AtomicInteger devices = new java.util.concurrent.atomic.AtomicInteger();

    public CodeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/xqr/api/create.php", exchange -> {
            String content = content(fields(exchange));
            if (content == null) {
                answer(exchange, "{\"ok\":false}");
                return;
            }
            String code = UUID.randomUUID().toString().substring(0, 8);
            String password = UUID.randomUUID().toString().substring(0, 6);
            contents.put(code, content);
            passwords.put(code, password);
            answer(exchange, "{\"ok\":true,\"code\":\"" + code + "\",\"password\":\"" + password + "\"}");
        });
        server.createContext("/xqr/api/update.php", exchange -> {
            Map<String, String> fields = fields(exchange);
            String code = String.valueOf(fields.get("code"));
            String content = content(fields);
            if (content == null || !passwords.containsKey(code) || !passwords.get(code).equals(fields.get("password"))) {
                answer(exchange, "{\"ok\":false}");
                return;
            }
            contents.put(code, content);
            answer(exchange, "{\"ok\":true}");
        });
        server.createContext("/qr.ai/api/create.php", exchange -> {
            String url = fields(exchange).get("url");
            if (url == null) {
                answer(exchange, "{\"ok\":false}");
                return;
            }
            String code = UUID.randomUUID().toString().substring(0, 6);
            shortUrls.put(code, url);
            answer(exchange, "{\"ok\":true,\"code\":\"" + code + "\",\"password\":\""
                    + UUID.randomUUID().toString().substring(0, 6) + "\"}");
        });
        server.createContext("/history/api/create.php", exchange -> {
            Map<String, String> fields = fields(exchange);
            String uid = fields.get("uid");
            if (uid == null || fields.get("content") == null) {
                answer(exchange, "{\"ok\":false}");
                return;
            }
            fields.put("date", now());
            history.put(uid, fields);
            answer(exchange, "{\"ok\":true}");
        });
        server.createContext("/history/api/delete.php", exchange -> {
            // A row is named by the uid it was sent with, which a device may only know as bdata
            Map<String, String> sent = fields(exchange);
            Map<String, String> row = history.get(String.valueOf(sent.get("uid")));
            if (row == null && sent.get("bdata") != null) {
                row = history.get(sent.get("bdata"));
            }
            if (row == null) {
                answer(exchange, "{\"ok\":false}");
                return;
            }
            row.put("deleted", "1");
            row.put("date", now());
            answer(exchange, "{\"ok\":true}");
        });
        // Rows of every device, those changed since the date asked for
        server.createContext("/history/api/list2.php", exchange -> {
            String since = fields(exchange).get("date");
            StringBuilder codes = new StringBuilder();
            for (Map<String, String> row : history.values()) {
                if (since != null && row.get("date").compareTo(since) < 0) {
                    continue;
                }
                codes.append(codes.length() == 0 ? "" : ",").append("{\"uid\":").append(quote(row.get("uid")))
                        .append(",\"device\":").append(row.getOrDefault("device", "0"))
                        .append(",\"date\":").append(quote(row.get("date")));
                for (String text : new String[] {"name", "content", "visible", "barcode", "gps", "tags"}) {
                    codes.append(",\"").append(text).append("\":").append(quote(row.get(text)));
                }
                for (String flag : new String[] {"input", "starred", "deleted"}) {
                    codes.append(",\"").append(flag).append("\":").append("1".equals(row.get(flag)));
                }
                codes.append("}");
            }
            answer(exchange, "{\"ok\":true,\"codes\":[" + codes + "],\"devices\":[]}");
        });
        server.createContext("/settings/api/set.php", exchange -> {
            String sent = fields(exchange).get("settings");
            if (sent == null) {
                answer(exchange, "{\"ok\":false}");
                return;
            }
            settings = sent;
            answer(exchange, "{\"ok\":true}");
        });
        server.createContext("/settings/api/get.php", exchange -> {
            fields(exchange);
            answer(exchange, settings == null ? "{\"ok\":true,\"empty\":true}"
                    : "{\"ok\":true,\"empty\":false,\"settings\":" + settings + "}");
        });
        server.createContext("/settings/api/set_user.php", exchange -> {
            fields(exchange);
            answer(exchange, "{\"ok\":true}");
        });
        // The message host's device registration: a device number and its salt
        server.createContext("/message/register-fb.php", exchange -> {
            fields(exchange);
            byte[] bytes = ((devices.incrementAndGet()) + "|" + UUID.randomUUID().toString().substring(0, 8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/xqr/api/get.php", exchange -> {
            String content = contents.get(String.valueOf(fields(exchange).get("code")));
            answer(exchange, content == null ? "{\"ok\":false}" : "{\"ok\":true,\"content\":" + quote(content) + "}");
        });
        server.start();
    }

    /** The address for the setting pref_code_server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The code's content sent, decoded when it came as Base64. */
    private static String content(Map<String, String> fields) {
        String content = fields.get("content");
        return content != null && "1".equals(fields.get("base64"))
                ? new String(Base64.getDecoder().decode(content.trim()), StandardCharsets.UTF_8) : content;
    }

    private static String now() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** The settings last sent, as their JSON text (another device's can be set here). */
    public String settings() {
        return settings;
    }

    public void settings(String json) {
        settings = json;
    }

    /** The history rows sent, by their uid: the fields of each (another device's rows can be put here). */
    public Map<String, Map<String, String>> history() {
        return history;
    }

    public void stop() {
        server.stop(0);
    }

    /** The text fields of a multipart form. */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return fields;
        }
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(type.substring(at + 9)))) {
            int name = part.indexOf("name=\"");
            int start = part.indexOf("\r\n\r\n");
            if (name < 0 || start < 0) {
                continue;
            }
            String value = part.substring(start + 4);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

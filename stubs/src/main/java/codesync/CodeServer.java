/*
 * Stand-in for the code server at ssl.codesync.example (not reachable): keeps xQR codes, short URLs,
 * synced history rows and settings in memory and answers their create, the xQR update and lookup,
 * the signed-in user's list of each, the history delete, the settings, and the sync user's
 * registration, on 127.0.0.1. It also answers the message host (ssl.vendor.example/message/):
 * device registration, the messages devices send and those to a device, each signed with the
 * device's salt. The app reaches it when the settings pref_code_server and pref_message_server
 * name its address.
 */
package codesync;

import static standin.Http.read;
import static standin.Http.md5;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
    /** xQR codes ("xqr") and short URLs ("qr", "qr.ai") by their code: the fields sent, a password and a date. */
    private final Map<String, Map<String, Map<String, String>>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> history = new ConcurrentHashMap<>();
    private volatile String settings;
    private final java.util.concurrent.atomic.AtomicInteger devices = new java.util.concurrent.atomic.AtomicInteger();
    private final Map<String, String> salts = new ConcurrentHashMap<>();
    /** The message host's messages by number: those sent (device, message, rating, destination) and those to a device (to, author, message). */
    private final Map<Integer, Map<String, String>> messages = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger messageNumbers = new java.util.concurrent.atomic.AtomicInteger(100);

    public CodeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String kind : new String[] {"xqr", "qr", "qr.ai"}) {
            codes.put(kind, new ConcurrentHashMap<>());
            // The signed-in user's codes changed since the date asked for
            server.createContext("/" + kind + "/api/list2.php", exchange -> {
                Map<String, String> sent = fields(exchange);
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, Map<String, String>> entry : codes.get(kind).entrySet()) {
                    Map<String, String> row = entry.getValue();
                    if (!String.valueOf(sent.get("token")).equals(row.get("token"))
                            || sent.get("date") != null && row.get("date").compareTo(sent.get("date")) < 0) {
                        continue;
                    }
                    list.append(list.length() == 0 ? "" : ",").append("{\"code\":").append(quote(entry.getKey()));
                    for (String text : new String[] {"password", "date", "content", "visible", "url"}) {
                        list.append(",\"").append(text).append("\":").append(quote(row.get(text)));
                    }
                    list.append("}");
                }
                answer(exchange, "{\"ok\":true,\"codes\":[" + list + "]}");
            });
        }
        server.createContext("/xqr/api/create.php", exchange -> {
            Map<String, String> fields = fields(exchange);
            String content = decoded(fields, "content");
            if (content == null) {
                answer(exchange, "{\"ok\":false}");
                return;
            }
            fields.put("content", content);
            fields.put("visible", decoded(fields, "visible"));
            answer(exchange, created("xqr", UUID.randomUUID().toString().substring(0, 8), fields));
        });
        // The code's password, or the token of the user who made it, allows the change
        server.createContext("/xqr/api/update.php", exchange -> {
            Map<String, String> fields = fields(exchange);
            Map<String, String> row = codes.get("xqr").get(String.valueOf(fields.get("code")));
            String content = decoded(fields, "content");
            if (content == null || row == null || !(row.get("password").equals(fields.get("password"))
                    || row.get("token") != null && row.get("token").equals(fields.get("token")))) {
                answer(exchange, "{\"ok\":false}");
                return;
            }
            row.put("content", content);
            row.put("date", now());
            answer(exchange, "{\"ok\":true}");
        });
        server.createContext("/qr.ai/api/create.php", exchange -> {
            Map<String, String> fields = fields(exchange);
            answer(exchange, fields.get("url") == null ? "{\"ok\":false}"
                    : created("qr.ai", UUID.randomUUID().toString().substring(0, 6), fields));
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
            int device = devices.incrementAndGet();
            salts.put(String.valueOf(device), UUID.randomUUID().toString().substring(0, 8));
            answer(exchange, device + "|" + salts.get(String.valueOf(device)), "text/plain");
        });
        // A device's message, signed with its salt: "1|<message number>"
        server.createContext("/message/new_message2.php", exchange -> {
            Map<String, String> sent = fields(exchange);
            if (!signed(sent, sent.get("message"))) {
                answer(exchange, "0", "text/plain");
                return;
            }
            sent.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            messages.put(messageNumbers.incrementAndGet(), sent);
            answer(exchange, "1|" + messageNumbers.get(), "text/plain");
        });
        // The messages to a device after the last one it has, as a JSON list
        server.createContext("/message/get_messages.php", exchange -> {
            Map<String, String> sent = fields(exchange);
            if (!signed(sent, "T" + sent.get("time"))) {
                answer(exchange, "error", "text/plain");
                return;
            }
            StringBuilder list = new StringBuilder();
            for (Map.Entry<Integer, Map<String, String>> message : new java.util.TreeMap<>(messages).entrySet()) {
                Map<String, String> row = message.getValue();
                if (message.getKey() > Integer.parseInt(sent.get("last_id")) && sent.get("device").equals(row.get("to"))) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(message.getKey())
                            .append(",\"time\":").append(row.get("time")).append(",\"author\":").append(row.get("author"))
                            .append(",\"content\":").append(quote(row.get("message"))).append("}");
                }
            }
            answer(exchange, "[" + list + "]", "application/json");
        });
        server.createContext("/xqr/api/get.php", exchange -> {
            Map<String, String> row = codes.get("xqr").get(String.valueOf(fields(exchange).get("code")));
            answer(exchange, row == null ? "{\"ok\":false}" : "{\"ok\":true,\"content\":" + quote(row.get("content")) + "}");
        });
        server.start();
    }

    /** The address for the setting pref_code_server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A field sent, decoded when it came as Base64. */
    private static String decoded(Map<String, String> fields, String name) {
        String text = fields.get(name);
        return text != null && "1".equals(fields.get("base64"))
                ? new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8) : text;
    }

    /** Keeps a new code with a password and the date; the answer that gives them. */
    private String created(String kind, String code, Map<String, String> fields) {
        fields.put("password", UUID.randomUUID().toString().substring(0, 6));
        fields.put("date", now());
        codes.get(kind).put(code, fields);
        return "{\"ok\":true,\"code\":\"" + code + "\",\"password\":\"" + fields.get("password") + "\"}";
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

    /** The codes of a kind ("xqr", "qr", "qr.ai") by their code (another device's can be put here). */
    public Map<String, Map<String, String>> codes(String kind) {
        return codes.get(kind);
    }

    /** A message to a device from an author (-2: support), its text sent Base64 as the app sends its own; its number. */
    public int message(int device, int author, String text) {
        Map<String, String> row = new ConcurrentHashMap<>();
        row.put("to", String.valueOf(device));
        row.put("author", String.valueOf(author));
        row.put("message", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        row.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        messages.put(messageNumbers.incrementAndGet(), row);
        return messageNumbers.get();
    }

    /** The messages kept, by number. */
    public Map<Integer, Map<String, String>> messages() {
        return messages;
    }

    /** Whether a request's hash is md5(md5(what it signs) + the device's salt). */
    private boolean signed(Map<String, String> sent, String signs) {
        String salt = salts.get(String.valueOf(sent.get("device")));
        return salt != null && signs != null && md5(md5(signs) + salt).equals(sent.get("hash"));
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
            if (part.startsWith("--")) {
                break; // the closing boundary: what follows is no part of the form
            }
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

    private static void answer(HttpExchange exchange, String json) throws IOException {
        answer(exchange, json, "application/json");
    }

    private static void answer(HttpExchange exchange, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

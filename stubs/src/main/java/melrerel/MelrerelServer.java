/*
 * Stand-in for the embedded inbox SDK's server at api.melrerel.com (not reachable): one JSON POST
 * API on 127.0.0.1. It checks each call's signature (md5 of timestamp, secret, SDK key and random
 * part) against the app's key and secret, and answers the app's configuration, the server time,
 * device registration, the messages for the inbox (kept here) and the reports of opened messages
 * and pushes. The setting pref_melrerel_server points the SDK at it.
 */
package melrerel;

import static standin.Http.read;
import static standin.Http.md5;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MelrerelServer {

    private final HttpServer server;
    private final String key;
    private final String secret;
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** A server for the app with this SDK key and secret. */
    public MelrerelServer(String key, String secret) throws IOException {
        this.key = key;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String answer;
            try {
                answer = answer(new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8))).toString();
            } catch (JSONException e) {
                answer = "{\"response\":\"Error\",\"message\":\"Bad request\",\"code\":\"400\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private JSONObject answer(JSONObject call) throws JSONException {
        JSONObject auth = call.getJSONObject("auth");
        String action = call.getString("action");
        JSONObject answer = new JSONObject().put("response", "Success");
        if (!key.equals(auth.getString("AppSDKKey")) || !md5(auth.getLong("timestamp") + secret + key
                + auth.getString("random")).equals(auth.getString("signature"))) {
            return new JSONObject().put("response", "Error").put("message", "Bad signature").put("code", "401");
        }
        calls.add(action + (call.has(action) ? " " + call.get(action) : ""));
        if ("getApplicationConfiguration".equals(action)) {
            answer.put("result", new JSONObject().put("AppID", 7).put("mailboxTitle", "Messages").put("RTL", false)
                    .put("moreAppsEnabled", false).put("feedbackEnabled", true)
                    .put("android", new JSONObject().put("projectId", "1000")));
        } else if ("getServerTime".equals(action)) {
            answer.put("result", now());
        } else if ("getDeviceMessages".equals(action)) {
            // A persistent query asks for every message kept; a regular one for those since its date
            JSONObject query = call.getJSONObject(action);
            String since = "Persistent".equals(query.optString("queryType")) ? "" : query.optString("latestMessageDate", "");
            JSONArray list = new JSONArray();
            for (JSONObject message : messages) {
                if (message.getString("date").compareTo(since) >= 0) {
                    list.put(message);
                }
            }
            answer.put("result", list);
        } else if (!action.startsWith("Report") && !"RegisterDevice".equals(action)) {
            return new JSONObject().put("response", "Error").put("message", "Unknown action").put("code", "404");
        }
        return answer;
    }

    /** A new message for every device, dated now; its id. */
    public long message(String title, String description, String link) throws JSONException {
        long id = 100 + messages.size();
        messages.add(new JSONObject().put("id", id).put("groupId", id + 1000).put("title", title)
                .put("description", description).put("link", link).put("date", now()));
        return id;
    }

    /** The calls answered, each as its action and its parameters. */
    public List<String> calls() {
        return calls;
    }

    /** The address for the setting pref_melrerel_server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }
}

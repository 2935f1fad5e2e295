/*
 * Stand-in for the payment and profile server (settings_server_* strings; not reachable) and for
 * the merchant endpoints its sites name: JSON over HTTP on 127.0.0.1. It keeps the currencies,
 * countries, profile questions, merchant sites, profiles (with the one-time passwords it sends),
 * encryption keys per e-mail, user details and payments with their statuses, and answers each
 * call from them. The setting pref_zapper_server points the app at it.
 */
package zapper;

import static standin.Http.read;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ZapperServer {

    private final HttpServer server;
    private final Map<String, JSONObject> sites = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    public ZapperServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String answer;
            int status = 200;
            try {
                String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                answer = answer(exchange.getRequestURI().getPath().split("/"), body.isEmpty() || "null".equals(body) ? new JSONObject() : new JSONObject(body));
            } catch (JSONException | RuntimeException e) {
                answer = "";
            }
            if (answer == null) {
                status = 404;
                answer = "";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
    }

    /** The answer to a call, by its path under /zapperapi/ (or a site's gateway) and its JSON body; null when there is no such call. */
    private String answer(String[] path, JSONObject sent) throws JSONException {
        String call = path.length > 2 ? path[2] : "";
        JSONObject answer = new JSONObject().put("Success", true);
        if ("currencies".equals(call)) {
            return "{\"Currencies\":[{\"Id\":1,\"IsoCode\":\"USD\"},{\"Id\":2,\"IsoCode\":\"EUR\"},{\"Id\":3,\"IsoCode\":\"ZAR\"}]}";
        } else if ("countries".equals(call)) {
            return "{\"Countries\":[{\"Id\":1,\"IsoCode\":\"US\"},{\"Id\":2,\"IsoCode\":\"ES\"},{\"Id\":3,\"IsoCode\":\"ZA\"}]}";
        } else if ("questions".equals(call)) {
            return "{\"Success\":true,\"Questions\":[{\"Id\":1,\"Text\":\"Title\",\"QuestionDataTypeId\":3,\"QuestionPickerListId\":1},"
                    + "{\"Id\":2,\"Text\":\"First name\",\"QuestionDataTypeId\":1},{\"Id\":3,\"Text\":\"Last name\",\"QuestionDataTypeId\":1},"
                    + "{\"Id\":11,\"Text\":\"Card number\",\"QuestionDataTypeId\":1,\"StoreEncrypted\":true}],"
                    + "\"PickerOptionLists\":[{\"Id\":1,\"Name\":\"Titles\",\"Values\":[{\"Id\":1,\"PickerValue\":\"Mr\"},{\"Id\":2,\"PickerValue\":\"Ms\"}]}]}";
        } else if ("merchants".equals(call) && path.length == 6) {
            JSONObject site = sites.get(path[3] + "/" + path[5]);
            return site == null ? "{\"Success\":false,\"ErrorMessage\":\"Unknown site\"}" : answer.put("Site", site).toString();
        } else if ("merchants".equals(call) && path.length == 8) {
            JSONObject site = sites.get(path[3] + "/" + path[5]);
            return site == null ? "{\"Success\":false,\"ErrorMessage\":\"Unknown site\"}"
                    : answer.put("Questions", site.getJSONObject("Tasks").optJSONArray(path[7])).toString();
        } else if ("userprofile".equals(call) && "exists".equals(path[3])) {
            JSONObject profile = profiles.get(path[4]);
            boolean restoring = profile != null && "1".equals(path[5]);
            if (restoring) {
                profile.put("Otp", String.valueOf(100000 + (int) (Math.random() * 900000)));
            }
            return answer.put("ProfileExist", profile != null).put("OtpGenerated", restoring).toString();
        } else if ("userprofile".equals(call) && "restore".equals(path[3])) {
            JSONObject profile = profiles.get(path[4]);
            if (profile == null || !path[5].equals(profile.optString("Otp"))) {
                return "{\"Success\":false,\"ErrorMessage\":\"Wrong code\"}";
            }
            return answer.put("Guid", profile.getString("Guid")).put("Logins", profile.optJSONArray("Logins"))
                    .put("UserProfile", profile.optJSONArray("UserProfile")).toString();
        } else if ("userprofile".equals(call)) {
            JSONObject profile = profiles.containsKey(path[3]) ? profiles.get(path[3]) : new JSONObject().put("Guid", path[4]);
            profiles.put(path[3], profile);
            for (String part : new String[] {"Logins", "UserProfile"}) {
                if (sent.has(part)) {
                    profile.put(part, sent.get(part));
                }
            }
            return answer.toString();
        } else if ("users".equals(call) && "details".equals(path[3])) {
            users.put(sent.getString("Email"), sent);
            return answer.toString();
        } else if ("users".equals(call) && path.length == 4) {
            keys.put(sent.getString("Email"), sent.getString("EncryptionKey"));
            return answer.put("Email", sent.getString("Email")).put("EncryptionKey", sent.getString("EncryptionKey")).toString();
        } else if ("users".equals(call)) {
            String email = decode(path[4]);
            return keys.containsKey(email) ? answer.put("Email", email).put("EncryptionKey", keys.get(email)).toString()
                    : "{\"Success\":false,\"ErrorMessage\":\"No key\"}";
        } else if ("payments".equals(call)) {
            JSONArray data = new JSONArray();
            JSONArray ids = sent.getJSONArray("PaymentIds");
            for (int i = 0; i < ids.length(); i++) {
                if (payments.containsKey(ids.getString(i))) {
                    data.put(payments.get(ids.getString(i)));
                }
            }
            return new JSONObject().put("StatusId", 1).put("Message", "OK").put("Data", data).toString();
        } else if ("gateway".equals(call) && "payment".equals(path[5])) {
            if (!sent.getString("MerchantSecurityToken").equals(sites.get(path[3] + "/" + path[4]).getString("ExternalMerchantToken"))) {
                return new JSONObject().put("StatusId", 2).put("Message", "Declined").toString();
            }
            JSONObject payment = new JSONObject().put("PaymentId", UUID.randomUUID().toString()).put("PaymentStatusId", 1)
                    .put("PaymentStatus", "Paid").put("Amount", sent.getString("Amount")).put("Reference", sent.optString("Reference"));
            payments.put(payment.getString("PaymentId"), payment);
            return new JSONObject().put("StatusId", 1).put("Message", "Accepted").put("Data", new JSONArray().put(payment)).toString();
        } else if ("merchant".equals(call) && "register".equals(path[4])) {
            return answer.put("Username", "user-" + sent.getString("SessionId")).put("Password", sent.getString("Password")).toString();
        } else if ("merchant".equals(call) && "session".equals(path[4])) {
            return new JSONObject().put("IsSuccess", true).put("NavigationOptions", new JSONArray()
                    .put(new JSONObject().put("Text", "My account").put("Value", "account"))).toString();
        }
        return null;
    }

    /** A merchant site the server knows, with the questions it asks per task ("0", "1"...) as lists of question ids. */
    public void site(int merchantId, int siteId, String name, int currencyId, String token, Map<String, int[]> tasks) throws JSONException {
        JSONObject questions = new JSONObject();
        for (Map.Entry<String, int[]> task : tasks.entrySet()) {
            JSONArray list = new JSONArray();
            for (int id : task.getValue()) {
                list.put(new JSONObject().put("QuestionId", id).put("QuestionGroupId", 1).put("Required", true));
            }
            questions.put(task.getKey(), list);
        }
        String here = "http://127.0.0.1:" + server.getAddress().getPort();
        sites.put(merchantId + "/" + siteId, new JSONObject().put("SiteName", name).put("SiteImage", here + "/images/" + siteId + ".png")
                .put("CurrencyId", currencyId).put("ExternalMerchantId", String.valueOf(merchantId)).put("ExternalMerchantToken", token)
                .put("PaymentGatewayUrl", here + "/zapperapi/gateway/" + merchantId + "/" + siteId + "/")
                .put("SiteZapperTechUrl", here + "/zapperapi/merchant/" + merchantId + "/register").put("Tasks", questions));
    }

    /** The one-time password last sent for a phone number, as the user would read it. */
    public String otp(String msisdn) {
        return profiles.containsKey(msisdn) ? profiles.get(msisdn).optString("Otp", null) : null;
    }

    public Map<String, JSONObject> users() {
        return users;
    }

    /** The address for the setting pref_zapper_server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/zapperapi/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

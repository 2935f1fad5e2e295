/*
 * Stand-in for the payment and profile server (settings_server_* strings; not reachable) and for
 * the merchant endpoints its sites name: JSON over HTTP on 127.0.0.1. It keeps the currencies,
 * countries, profile questions, merchant sites, profiles (with the one-time passwords it sends),
 * encryption keys per e-mail, user details, payments with their statuses, and each merchant site's
 * sessions and users, and answers each call from them. The setting pref_zapper_server points the app at it.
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
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> cards = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger nextPayment = new java.util.concurrent.atomic.AtomicInteger(1000);
    private final Map<String, Map<String, String>> merchantUsers = new ConcurrentHashMap<>();
    private final java.util.List<JSONObject> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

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
        // The card issuer's 3-D Secure page: the PIN posted to it settles the payment and sends
        // the browser on to .../verifycomplete.
        server.createContext("/3ds/", exchange -> {
            String id = exchange.getRequestURI().getPath().split("/")[2];
            byte[] page = ("<html><body><form method=\"post\" action=\"/3ds/" + id + "\"><input name=\"pin\" type=\"password\">"
                    + "<input type=\"submit\"></form></body></html>").getBytes(StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod()) && payments.containsKey(id)) {
                boolean verified = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).matches("pin=\\d{4,}");
                settle(Integer.parseInt(id), verified ? 1 : 2);
                exchange.getResponseHeaders().set("Location", "/3ds/" + id + "/verifycomplete");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        server.start();
    }

    private static final String[] STATUSES = {"", "Paid", "Failed", "Pending", "Validation error", "Processing", "3-D Secure"};

    /** How the bank answers for a card number: "paid" (the default), "declined", "pending" or "3ds". */
    public void card(String number, String answer) {
        cards.put(number, answer);
    }

    /** The bank settles a payment that was pending: 1 paid, 2 failed. */
    public void settle(int paymentId, int status) {
        try {
            payments.get(String.valueOf(paymentId)).put("PaymentStatusId", status).put("PaymentStatus", STATUSES[status]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payments taken, by id. */
    public Map<String, JSONObject> payments() {
        return payments;
    }

    /** The answer to a call, by its path under /zapperapi/ (or a site's gateway) and its JSON body; null when there is no such call. */
    private String answer(String[] path, JSONObject sent) throws JSONException {
        String call = path.length > 2 ? path[2] : "";
        JSONObject answer = new JSONObject().put("Success", true);
        if ("currencies".equals(call)) {
            return "{\"Currencies\":[{\"Id\":1,\"IsoCode\":\"USD\",\"Symbol\":\"$\"},{\"Id\":2,\"IsoCode\":\"EUR\",\"Symbol\":\"\u20ac\"},"
                    + "{\"Id\":3,\"IsoCode\":\"ZAR\",\"Symbol\":\"R\"}]}";
        } else if ("countries".equals(call)) {
            return "{\"Countries\":[{\"Id\":1,\"IsoCode\":\"US\"},{\"Id\":2,\"IsoCode\":\"ES\"},{\"Id\":3,\"IsoCode\":\"ZA\"}]}";
        } else if ("questions".equals(call)) {
            return questions().toString();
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
            int id = nextPayment.incrementAndGet();
            String card = cards.getOrDefault(sent.getString("CardNumber"), "paid");
            int status = "declined".equals(card) ? 2 : "pending".equals(card) ? 3 : "3ds".equals(card) ? 6 : 1;
            JSONObject payment = new JSONObject().put("PaymentId", id).put("PaymentStatusId", status)
                    .put("PaymentStatus", STATUSES[status]).put("Amount", sent.getString("Amount")).put("Reference", sent.optString("Reference"));
            if (status == 6) {
                payment.put("SecureUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/3ds/" + id);
            }
            payments.put(String.valueOf(id), payment);
            return new JSONObject().put("StatusId", 1).put("Message", "Accepted").put("Data", new JSONArray().put(payment)).toString();
        } else if ("merchant".equals(call)) {
            return merchant(path[3] + "/" + path[4], sent);
        }
        return null;
    }

    /** The profile's questions (ids as the app numbers them) with the picker lists they use. */
    private static JSONObject questions() throws JSONException {
        Object[][] questions = {{1, "E-mail", 6}, {2, "First name", 1}, {3, "Last name", 1}, {4, "Title", 2, 1}, {6, "Username", 1},
            {8, "Phone", 7}, {10, "Date of birth", 5}, {12, "Address", 1}, {13, "Address (more)", 1}, {14, "City", 1},
            {16, "Postcode", 1}, {17, "Country", 2, 2}, {18, "Card type", 2, 3}, {19, "Card number", 3, 0, true},
            {20, "Name on card", 1}, {21, "Issue number", 3}, {24, "Expiry month", 2, 4}, {25, "Expiry year", 9, 6},
            {26, "Security code", 3, 0, true}, {27, "I accept the terms", 8}, {30, "Debit card", 4}};
        JSONArray list = new JSONArray();
        for (Object[] q : questions) {
            list.put(new JSONObject().put("Id", q[0]).put("Text", q[1]).put("QuestionDataTypeId", q[2])
                    .put("QuestionPickerListId", q.length > 3 ? q[3] : 0).put("StoreEncrypted", q.length > 4));
        }
        String[][] values = {{"Mr", "Ms"}, {"United States", "Spain", "South Africa"}, {"Visa", "MasterCard"},
            {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"}};
        int[] ids = {1, 2, 3, 4};
        JSONArray pickers = new JSONArray();
        for (int l = 0; l < values.length; l++) {
            JSONArray options = new JSONArray();
            for (int v = 0; v < values[l].length; v++) {
                options.put(new JSONObject().put("Id", v + 1).put("PickerValue", values[l][v]));
            }
            pickers.put(new JSONObject().put("Id", ids[l]).put("Name", "List " + ids[l]).put("Values", options));
        }
        JSONArray years = new JSONArray();
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        for (int y = 0; y < 10; y++) {
            years.put(new JSONObject().put("Id", y + 1).put("PickerValue", String.valueOf(year + y)));
        }
        pickers.put(new JSONObject().put("Id", 6).put("Name", "Years").put("Values", years));
        return new JSONObject().put("Success", true).put("Questions", list).put("PickerOptionLists", pickers);
    }

    /**
     * A merchant site's own endpoint: a registration (answers and a password) makes a user; a
     * session's data, encrypted with the session's key, is a login (task 0), a purchase (1) or a
     * navigation choice (3).
     */
    private String merchant(String site, JSONObject sent) throws JSONException {
        Map<String, String> known = merchantUsers.computeIfAbsent(site, s -> new ConcurrentHashMap<>());
        if (!sent.has("TaskId")) {
            JSONArray answers = new JSONObject(sent.getString("Data")).getJSONArray("Answers");
            String username = "user-" + sent.getString("SessionId");
            for (int i = 0; i < answers.length(); i++) {
                if (answers.getJSONObject(i).getInt("QuestionId") == 1 && !answers.getJSONObject(i).isNull("AnswerValue")) {
                    username = answers.getJSONObject(i).getString("AnswerValue");
                }
            }
            known.put(username, sent.getString("Password"));
            return new JSONObject().put("Success", true).put("Username", username).toString();
        }
        String key = sessions.get(sent.getString("SessionId"));
        JSONObject data;
        try {
            data = new JSONObject(aes(key, true, sent.getString("Data")));
        } catch (Exception e) {
            return "{\"IsSuccess\":false}";
        }
        requests.add(data);
        int task = sent.getInt("TaskId");
        if (task == 0) {
            String user = data.getString("Username");
            String password = data.getString("Password");
            if (!password.equals(known.get(user))) {
                try {
                    password = aes(user + "-" + site.split("/")[0], false, password);
                } catch (Exception e) {
                    password = null;
                }
            }
            if (password == null || !password.equals(known.get(user))) {
                return "{\"IsSuccess\":false}";
            }
            return new JSONObject().put("IsSuccess", true).put("NavigationOptions", new JSONArray()
                    .put(new JSONObject().put("Text", "My account").put("Value", "account"))
                    .put(new JSONObject().put("Text", "My orders").put("Value", "orders"))).toString();
        }
        return "{\"IsSuccess\":true}";
    }

    /**
     * Decrypts Base64 AES-CBC: with a hex key whose reversed digits are the IV (a session's key), or
     * with the MD5 of a text key and the app's fixed IV (a stored login's password).
     */
    private static String aes(String key, boolean hex, String text) throws Exception {
        byte[] keyBytes;
        byte[] iv;
        if (hex) {
            keyBytes = hexBytes(key);
            iv = hexBytes(new StringBuilder(key).reverse().toString());
        } else {
            keyBytes = java.security.MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            iv = new byte[] {127, 29, 42, 15, 48, 120, 46, 26, 49, 105, 0, 25, 53, 29, 35, 60};
        }
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(keyBytes, "AES"),
                new javax.crypto.spec.IvParameterSpec(iv));
        return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** A new session at a merchant site, as its code carries it: "sessionId:key". */
    public String session() {
        String id = UUID.randomUUID().toString().replace("-", "");
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, key);
        return id + ":" + key;
    }

    /** The decrypted data each session call sent, in order. */
    public java.util.List<JSONObject> requests() {
        return requests;
    }

    /** The users a merchant site has, with their passwords. */
    public Map<String, String> merchantUsers(int merchantId, int siteId) {
        return merchantUsers.computeIfAbsent(merchantId + "/" + siteId, s -> new ConcurrentHashMap<>());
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
                .put("SiteZapperTechUrl", here + "/zapperapi/merchant/" + merchantId + "/" + siteId).put("Tasks", questions));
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

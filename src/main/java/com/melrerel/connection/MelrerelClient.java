/*
 * Builds JSON requests for a remote service, sends them through the inherited call method, and
 * reads each reply through checkResponse. checkResponse accepts a reply only when its "response"
 * field is the exact string "Success". Every request carries a top-level "action" naming the
 * operation; the payload goes either under a key with the same name or under operation-specific
 * keys such as "udid", "alias", "tags", "attribute" or "get". Most methods return null or false on
 * failure instead of throwing, though several let a JSONException from request building reach the
 * caller. Side effects go through MelrerelManager.setConfiguration: registerDevice stores the
 * registration values it sent, and getServerTime stores a clock offset.
 */
package com.melrerel.connection;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Client class for Melrerel calls.
 */
public class MelrerelClient extends JSONServerClient {

    /**
     * Each new instance is passed to Melrerel.setClient during construction, before any request
     * can be made through it.
     */
    public MelrerelClient() {
        Melrerel.setClient(this);
    }


    /**
     * Runs the "registerDevice" business logic on server.
     * On success stores the sent values (key, pt, apv, apcv, ht, onm, onu, cl, tzn, tzs,
     * platform, resolution, density) and a timestamp in the configuration.
     *
     * @param msisdn The device token.
     * @return true if the call succeeded.
     */
    public boolean registerDevice(String msisdn) {
        // Stays false unless checkResponse accepts the reply; a JSONException while building the
        // request also leaves it false.
        boolean result = false;

        // The metrics are filled from the default display and supply the resolution and density
        // fields, so MelrerelManager.getContext() must already return a usable context when this
        // runs.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = ((WindowManager) MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(metrics);


        // extract details
        TimeZone timezone = TimeZone.getDefault();
        // Time zone and locale are read once, so the request and the stored configuration carry
        // the same zone ID and locale string.
        Locale locale = Locale.getDefault();
        // construct the json request
        JSONObject jcall = new JSONObject();
        try {
            // Request shape: {"action":"RegisterDevice","RegisterDevice":{...payload...}};
            // getDeviceMessages and the Report* methods use the same envelope with their own
            // names.
            jcall.put("action", "RegisterDevice");
            JSONObject jreply = new JSONObject();
            jreply.put("key", MelrerelManager.getDeviceID());
            // The msisdn argument is sent unchanged as "pt"; org.json drops a key put with a null
            // value, so a null argument leaves "pt" out.
            jreply.put("pt", msisdn);
            jreply.put("apv", MelrerelManager.getAppVersion());
            jreply.put("apcv", MelrerelManager.getAppClientVersion());
            jreply.put("ht", Build.MODEL);
            jreply.put("onm", Build.VERSION.RELEASE);
            jreply.put("onu", Build.VERSION.SDK_INT);
            jreply.put("cl", locale.toString());
            jreply.put("tzn", timezone.getID());
            // getOffset returns milliseconds, including any daylight saving shift at the current
            // instant, and the division turns them into seconds, e.g. UTC+2 gives 7200000 / 1000 =
            // 7200.
            jreply.put("tzs", timezone.getOffset(System.currentTimeMillis()) / 1000);
            jreply.put("platform", "Android");
            // Produces width "x" height in raw pixels as the display reports them, e.g. 1080x1920.
            jreply.put("resolution", new StringBuilder(String.valueOf(metrics.widthPixels)).append("x").append(metrics.heightPixels).toString());
            jreply.put("density", metrics.densityDpi);
            jcall.put("RegisterDevice", jreply);

            // A null or malformed reply is tolerated here because checkResponse treats it as
            // failure.
            JSONObject response = call(jcall);
            result = checkResponse(response);

            // Values are stored only after an accepted reply, so the configuration always reflects
            // the last registration the server acknowledged.
            if (result) { // registration was successful, store the params in the configuration
                MelrerelManager.setConfiguration("registration_values_key", MelrerelManager.getDeviceID());
                MelrerelManager.setConfiguration("registration_values_pt", msisdn);
                MelrerelManager.setConfiguration("registration_values_apv", MelrerelManager.getAppVersion());
                MelrerelManager.setConfiguration("registration_values_apcv", MelrerelManager.getAppClientVersion());
                MelrerelManager.setConfiguration("registration_values_ht", Build.MODEL);
                MelrerelManager.setConfiguration("registration_values_onm", Build.VERSION.RELEASE);
                MelrerelManager.setConfiguration("registration_values_onu", Build.VERSION.SDK_INT);
                MelrerelManager.setConfiguration("registration_values_cl", locale.toString());
                MelrerelManager.setConfiguration("registration_values_tzn", timezone.getID());
                MelrerelManager.setConfiguration("registration_values_tzs", timezone.getOffset(System.currentTimeMillis()) / 1000);
                MelrerelManager.setConfiguration("registration_values_platform", "Android");
                MelrerelManager.setConfiguration("registration_values_resolution", new StringBuilder(String.valueOf(metrics.widthPixels)).append("x").append(metrics.heightPixels).toString());
                MelrerelManager.setConfiguration("registration_values_density", metrics.densityDpi);
                // Records when the registration succeeded, in epoch milliseconds.
                MelrerelManager.setConfiguration("registration_values_timestamp", new Date().getTime());
            }
        } catch (JSONException e) {
            // Only the puts into the request objects can throw here; the method then returns false
            // and sends nothing if the failure happened before the call.
            Utils.Debug("registerDevice JSONException - problem with parameters");
            Utils.DebugException(e);
        }

        return result;
    }

    /**
     * @return Application base info.
     * @throws JSONException
     */
    public JSONObject getApplicationConfiguration() throws JSONException {
        // Returns the "result" object only for an accepted reply whose "result" is a JSON object,
        // and null otherwise; a JSONException from the put below reaches the caller.
        JSONObject result = null;
        JSONObject jcall = new JSONObject();
        jcall.put("action", "getApplicationConfiguration");
        JSONObject response = call(jcall);

        boolean parsed = checkResponse(response);
        if (parsed) {
            try {
                // getJSONObject throws when "result" is absent or not an object; that case is
                // logged and null is returned.
                result = response.getJSONObject("result");
            } catch (JSONException e) {
                Utils.Debug("getApplicationConfiguration error: failed to retrieve result");
                Utils.DebugException(e);
            }
        }

        return result;
    }

    /**
     * Retrieve the list of messages from the server.
     * messages API call.
     *
     * @throws JSONException
     */
    public HashMap<Long, Message> getDeviceMessages(String latestMessageDate, String queryType) throws JSONException {
        // Returns null when the reply is rejected, an empty map when an accepted reply has no
        // "result", and otherwise a map keyed by message id.
        Utils.Debug("Calling getDeviceMessages query " + queryType + " - last time=" + latestMessageDate);
        JSONObject jcall = new JSONObject();
        jcall.put("action", "getDeviceMessages");
        JSONObject jreply = new JSONObject();
        jreply.put("key", MelrerelManager.getDeviceID());
        jreply.put("latestMessageDate", latestMessageDate);
        jreply.put("queryType", queryType);
        jcall.put("getDeviceMessages", jreply);

        // make server call
        JSONObject response = call(jcall);

        HashMap<Long, Message> result = null;
        boolean parsed = checkResponse(response);
        if (parsed) {
            try {
                // The map is created before "result" is inspected, so "accepted but no messages"
                // yields an empty map, which callers can tell apart from null for failure.
                result = new HashMap<Long, Message>();

                if (response.has("result")) {
                    Object messages = response.get("result");

                    // check if an array of messages
                    if (messages instanceof JSONArray) {
                        JSONArray arrMessages = (JSONArray) messages;
                        for (int i = 0; i < arrMessages.length(); i++) {
                            // Each element is cast to JSONObject and parsed by Message.FromJson;
                            // elements it turns into null are skipped.
                            JSONObject jmessage = (JSONObject) arrMessages.get(i);
                            Message message = Message.FromJson(jmessage);
                            if (message != null) {
                                // Keyed by message id, so when two messages share an id, the later
                                // one replaces the earlier.
                                result.put(message.getId(), message);
                            }
                        }
                    } else // check if an object
                        if (messages instanceof JSONObject) {
                            JSONObject jmessage = (JSONObject) messages;
                            Message message = Message.FromJson(jmessage);
                            if (message != null) {
                                result.put(message.getId(), message);
                            }
                        } else { // not an array or object
                            Utils.Debug("getDeviceMessages error: result is not valid messages");
                        }
                }
            } catch (JSONException e) {
                // Messages added before the exception stay in the map that is returned.
                Utils.Debug("getDeviceMessages error: JSONException");
                Utils.DebugException(e);
            }
        }

        return result;
    }

    /**
     * @return Last recorded server time.
     */
    public String getServerTime() throws JSONException {
        // Returns the server's time string on success and null on rejection or an unparsable time;
        // the put below may throw to the caller.
        JSONObject jcall = new JSONObject();
        jcall.put("action", "getServerTime");

        String result = null;

        // make server call
        JSONObject response = call(jcall);

        boolean parsed = checkResponse(response);
        if (parsed) {
            try {
                result = response.getString("result");
            } catch (JSONException e) {
                Utils.Debug("getServerTime error: JSONException");
                Utils.DebugException(e);
            }
        }

        // check valid
        if (result != null) {
            // The pattern has no zone field, so the string is read in the device's default time
            // zone, and parse(String) ignores any characters after the seconds.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                Date serverDate = df.parse(result);
                // evaluate the diff
                Date userDate = new Date();
                // Positive when the server clock is ahead, e.g. server 12:00:05 against device
                // 12:00:00 gives 5000 ms.
                long diff = serverDate.getTime() - userDate.getTime();
                // The offset is stored only after a successful parse; the configuration is left
                // untouched when a call fails.
                MelrerelManager.setConfiguration("SERVER_DEVICE_TIME_DIFF", diff);
            } catch (ParseException e) {
                Utils.Debug("getServerTime is not a valid time");
                // An unparsable time is reported to the caller exactly like a failed call.
                result = null;
            }
        }

        return result;
    }

    /**
     * @return null if failed, otherwise the result.
     */
    public JSONObject alias(String key, String val) {

        // Returns the whole accepted reply envelope, not its "result", or null on any failure.
        JSONObject result = null;

        // build call
        JSONObject params = new JSONObject();

        try {
            params.put("action", "alias");
            params.put("udid", MelrerelManager.getDeviceID());
            // Two shapes: a null val sends the key as a plain string ("alias":"k"), while
            // alias("k","v") sends "alias":{"k":"v"}.
            if (val == null) {
                params.put("alias", key);
            } else {
                JSONObject alias = new JSONObject();
                alias.put(key, val);
                params.put("alias", alias);
            }

        } catch (JSONException e) {
            Utils.Log("Alias API: problem with creating request");
            Utils.DebugException(e);
            // Returns before any request is sent when building the request fails.
            return null;
        }

        Utils.Debug("alias " + key + " with " + val);

        // call
        JSONObject response = call(params);

        boolean parsed = checkResponse(response);

        if (parsed) {
            result = response;
        }

        return result;
    }


    public void unregisterDevice(long ContainerID) throws JSONException, ServiceNotAvailableException {
    }

    /**
     * Sends the key as a plain string under "tags" by delegating with null data.
     */
    public JSONObject tag(String key) {
        return tag(key, null);
    }

    public JSONObject tag(String action, ArrayList<String> data) {
        JSONObject result = null;

        // build call
        JSONObject params = new JSONObject();

        try {
            params.put("action", "tag");
            params.put("udid", MelrerelManager.getDeviceID());

            // tag("add", null) sends "tags":"add", while tag("add", ["a","b"]) sends
            // "tags":{"add":["a","b"]}.
            if (data == null) {
                params.put("tags", action);
            } else {
                JSONArray array = new JSONArray(data);
                JSONObject tags = new JSONObject();
                tags.put(action, array);
                params.put("tags", tags);
            }
        } catch (JSONException e) {
            Utils.Log("Tags API: problem with creating request");
            Utils.DebugException(e);
            return null;
        }

        // call
        JSONObject response = call(params);

        boolean parsed = checkResponse(response);

        if (parsed) {
            // As in alias, callers get the full reply envelope rather than its "result".
            result = response;
        }

        return result;
    }

    /**
     * Never returns null: a null array gives an empty list, and an element whose get throws is
     * skipped, so the list can be shorter than the array.
     */
    public ArrayList<Object> toArray(JSONArray json) {
        ArrayList<Object> result = new ArrayList<Object>();

        if (json != null) {
            int len = json.length();
            for (int i = 0; i < len; i++) {
                try {
                    Object obj = json.get(i);
                    result.add(obj);
                } catch (JSONException e) {
                    Utils.DebugException(e);
                }
            }
        }

        return result;
    }

    /**
     * Retrieves Key Value Data
     */
    public Object getKeyValue(String key) {
        // Returns the raw "result" value of any JSON type, or null when the key is null or empty,
        // when the call is rejected, or when an accepted reply has no "result".
        Object result = null;

        // build call
        if (key == null || key.length() == 0) {
            Utils.Log("Key-Value API: problem with creating request - key cannot be null nor empty");
        } else {
            try {
                JSONObject params = new JSONObject();
                params.put("action", "key-value");
                params.put("udid", MelrerelManager.getDeviceID());
                // The key goes at the top level under "get", unlike getAttribute, which nests it
                // inside "attribute".
                params.put("get", key);

                // call
                JSONObject response = call(params);
                boolean parsed = checkResponse(response);

                if (parsed) {
                    result = getResult(response);
                }

            } catch (JSONException e) {
                Utils.Log("Key-Value API: problem with creating request");
                Utils.DebugException(e);
            }
        }
        return result;
    }

    /**
     * Removes Key Value Data
     */
    public boolean removeKeyValue(ArrayList<String> keys) {
        // A null list sends nothing and returns false; an empty list still sends "remove":[] and
        // returns whatever checkResponse decides.
        boolean result = false;

        // build call
        if (keys == null) {
            Utils.Log("Key-Value API: problem with creating request - key-value cannot be null");
        } else {
            try {
                JSONObject params = new JSONObject();
                params.put("action", "key-value");
                params.put("udid", MelrerelManager.getDeviceID());

                JSONArray data = new JSONArray();
                for (String key : keys) {
                    // Keys are appended in list order, and a null element is appended as a null
                    // entry.
                    data.put(key);
                }

                params.put("remove", data);

                // call
                JSONObject response = call(params);
                result = checkResponse(response);

            } catch (JSONException e) {
                Utils.Log("Key-Value API: problem with creating request");
                Utils.DebugException(e);
            }
        }

        return result;
    }

    /**
     * The action must be exactly "set" or "increase" and becomes the JSON key, e.g. ("increase",
     * {n=1}) sends {"action":"key-value","udid":...,"increase":{"n":1}}.
     */
    public boolean assignKeyValue(String action, HashMap<String, Object> data) {
        boolean result = false;

        // build call
        if (action == null || !(action.equals("set") || action.equals("increase"))) {
            Utils.Log("Key-Value API: problem with creating request - action is neither set nor increase");
        } else {
            if (data == null) {
                Utils.Log("Key-Value API: problem with creating request - key-value cannot be null");
            } else {
                JSONObject params = new JSONObject();
                try {
                    params.put("action", "key-value");
                    params.put("udid", MelrerelManager.getDeviceID());

                    JSONObject value = new JSONObject();
                    for (String key : data.keySet()) {
                        Object obj = data.get(key);
                        // org.json removes a key put with a null value, so map entries with null
                        // values are left out of the request.
                        value.put(key, obj);
                    }

                    params.put(action, value);

                    // call
                    JSONObject response = call(params);
                    result = checkResponse(response);

                } catch (JSONException e) {
                    Utils.Log("Key-Value API: problem with creating request");
                    Utils.DebugException(e);
                }
            }
        }

        return result;
    }

    /**
     * A non-string attribute yields null, the same value as a failed call.
     */
    public String getStringAttribute(String name) {
        String result = null;

        Object attribute = getAttribute(name);
        if (attribute != null && attribute instanceof String) {
            result = (String) attribute;
        }

        return result;
    }

    /**
     * Retrieves an attribute value
     */
    public Object getAttribute(String name) {
        // Sends {"action":"attribute","udid":...,"attribute":{"get":name}} and returns the raw
        // "result" value, or null on an empty name, rejection or a missing "result".
        Object result = null;

        // build call
        if (name == null || name.length() == 0) {
            Utils.Log("Attributes API: problem with creating request - attribute cannot be null or empty");
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("action", "attribute");
                params.put("udid", MelrerelManager.getDeviceID());

                JSONObject attribute = new JSONObject();
                attribute.put("get", name);

                params.put("attribute", attribute);

                // call
                JSONObject response = call(params);
                boolean parsed = checkResponse(response);

                if (parsed) {
                    result = getResult(response);
                }

            } catch (JSONException e) {
                Utils.Log("Attributes API: problem with creating request");
                Utils.DebugException(e);
            }

        }
        return result;
    }

    /**
     * A null action is logged with Log, while any value other than "set" or "increase" is only
     * logged with Debug; neither sends a request.
     */
    public boolean assignAttribute(String action, String key, float val) {
        boolean result = false;

        // build call
        if (action == null) {
            Utils.Log("assignAttribute: null action");
        } else if (!(action.equals("set") || action.equals("increase"))) {
            Utils.Debug("assignAttribute: invalid action " + action);
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("action", "attribute");
                params.put("udid", MelrerelManager.getDeviceID());

                // A null key is checked only after the envelope is built, but no request is sent
                // for it and false is returned.
                if (key == null) {
                    Utils.Log("assignAttribute: attribute can't be null");
                } else {
                    JSONObject data = new JSONObject();
                    // The float widens to a double, e.g. ("increase","score",2) sends
                    // "attribute":{"increase":{"score":2.0}}; NaN or infinity makes put throw,
                    // which is caught and gives false.
                    data.put(key, val);

                    JSONObject attribute = new JSONObject();
                    attribute.put(action, data);

                    params.put("attribute", attribute);

                    // call
                    JSONObject response = call(params);
                    result = checkResponse(response);
                }

            } catch (JSONException e) {
                Utils.Log("Attributes API: problem with creating request");
                Utils.DebugException(e);
            }
        }

        return result;
    }

    /**
     * The time is sent as "timeInApp" as given; unlike the two Report* methods below, a
     * JSONException is caught here and gives false instead of reaching the caller.
     */
    public boolean reportApplicationActive(int time) {
        boolean result = false;
        try {
            JSONObject jcall = new JSONObject();
            jcall.put("action", "ReportApplicationActive");
            JSONObject jreply = new JSONObject();
            jreply.put("key", MelrerelManager.getDeviceID());
            jreply.put("timeInApp", time);
            jcall.put("ReportApplicationActive", jreply);
            // make the server call and handle the response
            JSONObject response = call(jcall);
            result = checkResponse(response);
        } catch (JSONException e) {
            Utils.Log("reportApplicationActive API: problem with creating request");
            Utils.DebugException(e);
        }

        return result;
    }

    /**
     * Reports that the device message was opened by the user.
     */
    public boolean reportDeviceMessageActionOpen(long messageId) throws JSONException {
        // The id is sent as "messageGroupID", and a JSONException from building the request
        // reaches the caller.
        JSONObject jcall = new JSONObject();
        jcall.put("action", "ReportDeviceMessageActionOpen");
        JSONObject jreply = new JSONObject();
        jreply.put("key", MelrerelManager.getDeviceID());
        jreply.put("messageGroupID", messageId);
        jcall.put("ReportDeviceMessageActionOpen", jreply);
        // make the server call and handle the response
        JSONObject response = call(jcall);
        boolean result = checkResponse(response);
        return result;
    }

    /**
     * Reports that the push notification was opened by the user.
     */
    public boolean reportDevicePushOpen(long messageId) throws JSONException {
        // Same envelope as reportDeviceMessageActionOpen under the ReportDevicePushOpen name.
        JSONObject jcall = new JSONObject();
        jcall.put("action", "ReportDevicePushOpen");
        JSONObject jreply = new JSONObject();
        jreply.put("key", MelrerelManager.getDeviceID());
        jreply.put("messageGroupID", messageId);
        jcall.put("ReportDevicePushOpen", jreply);
        // make the server call and handle the response
        JSONObject response = call(jcall);
        boolean result = checkResponse(response);
        return result;
    }

    /**
     * Asks the server to replace the old device key with a new one.
     */
    public boolean changeDeviceID(String newID, long idOfMessageTrggerChange) throws JSONException {
        // The payload holds "newkey" with the new id and "oldkey" with the long argument; no "key"
        // from MelrerelManager is included.
        JSONObject jcall = new JSONObject();
        jcall.put("action", "ChangeDeviceID");
        JSONObject jreply = new JSONObject();
        jreply.put("newkey", newID);
        jreply.put("oldkey", idOfMessageTrggerChange);
        jcall.put("ChangeDeviceID", jreply);
        // make the server call and handle the response
        JSONObject response = call(jcall);
        boolean result = checkResponse(response);
        return result;
    }

    /**
     * Checks the response and prints debug logs if needed.
     *
     * @param response
     * @return true if the response indicates a successful operation.
     */
    public boolean checkResponse(JSONObject response) {
        // Returns true only when "response" is the exact, case-sensitive string "Success"; every
        // other outcome is logged and gives false.
        boolean result = false;

        if (response != null) {

            if (response.has("response")) {
                try {
                    Object resp = response.get("response");

                    if (resp != null) {
                        // A non-string value, such as a nested object or JSONObject.NULL, is
                        // treated as failure.
                        if (resp instanceof String) // resp is a String - should be "Success" or "Error"
                        {
                            String str = (String) resp;
                            if (str.equals("Success")) { // SUCESSS
                                result = true;
                            } else if (str.equals("Error")) { // ERROR
                                Utils.Debug("Response is Error");
                                try {
                                    // Both "message" and "code" must exist for the detailed log
                                    // line; if either is missing, the fallback message is logged,
                                    // and the result is false in both cases.
                                    String message = response.getString("message");
                                    String code = response.getString("code");
                                    Utils.Debug("Response error: " + message + " (" + code + ")");
                                } catch (JSONException e) {
                                    Utils.Debug("Response error: failed to retrieve error message/code");
                                    Utils.DebugException(e);
                                }
                            } else { // UNKOWN
                                Utils.Debug("Response error: unknown response " + str);
                            }
                        } else {
                            Utils.Debug("Response error: response object is not a String");
                        }
                    } else {
                        Utils.Debug("Response error: response object is null");
                    }
                } catch (JSONException e) {
                    Utils.Debug("Response error: response made JSONException, might not exist");
                    Utils.DebugException(e);
                }
            } else {
                Utils.Debug("Response error: response key does not exist");
            }

        } else {
            Utils.Debug("Response error: result is null");
        }
        return result;
    }

    /**
     * Does not check the "response" status, so callers run checkResponse first; a null reply or a
     * missing "result" gives null.
     */
    private Object getResult(JSONObject response) {
        Object obj = null;

        if (response != null && response.has("result")) {
            try {
                obj = response.get("result");
            } catch (JSONException e) {
                Utils.Debug("Response error: response made JSONException, might not exist");
                Utils.DebugException(e);
            }
        }

        return obj;
    }

    /**
     * A non-string "result" gives null, which cannot be told apart from a missing one.
     */
    public String getStringResult(JSONObject response) {
        String result = null;

        Object obj = getResult(response);
        if (obj != null && obj instanceof String) {
            result = (String) obj;
        }

        return result;
    }

    /**
     * True for any non-null reply, whatever its contents; it does not consult checkResponse.
     */
    public boolean getBooleanResult(JSONObject response) {
        boolean result = false;

        if (response != null) {
            result = true;
        }

        return result;
    }

    /**
     * Never returns null: from an array it keeps only the non-empty strings in order, e.g.
     * ["a","",3,"b"] gives [a, b], and a single non-empty string gives a one-element list.
     */
    public ArrayList<String> getArrayResult(JSONObject response) {
        ArrayList<String> result = new ArrayList<String>();

        Object obj = getResult(response);
        if (obj != null) {
            if (obj instanceof JSONArray) {
                JSONArray data = (JSONArray) obj;
                for (Object item : toArray(data)) {
                    if (item instanceof String) {
                        String str = (String) item;
                        if (str.length() > 0) {
                            result.add(str);
                        }
                    }
                }
            } else if (obj instanceof String) {
                String str = (String) obj;
                if (str.length() > 0) {
                    result.add((String) obj);
                }
            } else {
                Utils.Debug("Result error: result is neither array nor string");
            }
        }

        return result;
    }
}

/*
 * Background task that uploads new and queued data items to per-type endpoints, keeping items the
 * server does not accept in the local queue for a later run. sendAll returns at once when the
 * shared flag shows a run in progress. Otherwise it drains the queue when no item is given, or
 * calls sendItem, which posts the item first, enqueues it on failure and drains the queue only on
 * success. sendQueued reads up to batchSize rows per type, sends them through sendOnline, and then
 * deletes accepted rows together with rows older than maxTimeSeconds. sendOnline chooses the
 * endpoint by type, embeds the items as an escaped JSON string, posts the request and matches each
 * Result to the item at the same position.
 */
package com.zenlaro.bigdata.io;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.zenlaro.bigdata.BigDataType;
import com.zenlaro.bigdata.constant.BigDataConstants;
import com.zenlaro.bigdata.db.QueueStore;
import com.zenlaro.bigdata.io.object.BigDataHistory;
import com.zenlaro.bigdata.io.object.DataItem;
import com.zenlaro.bigdata.io.object.DataString;
import com.zenlaro.bigdata.io.object.QueueItem;
import com.zenlaro.bigdata.io.object.RequestBase;
import com.zenlaro.bigdata.io.object.RequestPair;
import com.zenlaro.bigdata.io.object.Response;
import com.zenlaro.bigdata.io.object.Result;
import com.zenlaro.bigdata.io.object.SendResult;
import com.zenlaro.bigdata.util.BigDataUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SendTask extends AsyncTask<Void, Void, Void> {

    /**
     * Static, so it is shared by every task instance; it is set while sendAll works and also
     * serves as that method's lock object.
     */
    private static Boolean sendInProgress = false; // Only one Thread
    private Context context;
    private BigDataType type;
    private Gson gson;
    private HttpClient client;
    private DataItem item;
    private String sourceName;
    /**
     * These values, fixed at construction, are copied into every request this task builds;
     * wifiOnly makes sendOnline give up without Wi-Fi.
     */
    private String dataValue;
    private String subject;
    private String origin;
    private boolean wifiOnly;

    public SendTask(Context context, BigDataType type, Gson gson, HttpClient client, DataItem item, String sourceName, String dataValue, String subject, String origin, boolean wifiOnly) {
        this.context = context;
        this.type = type;
        this.gson = gson;
        this.client = client;
        this.item = item;
        this.sourceName = sourceName;
        this.dataValue = dataValue;
        this.subject = subject;
        this.origin = origin;
        this.wifiOnly = wifiOnly;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return sendAll(params);
    }

    /**
     * Always returns null; the outcome is visible only as logged id/status pairs.
     */
    protected Void sendAll(Void... voids) {

        synchronized (sendInProgress) {

            //If there is already an executing thread, let the new one leave.
            if (sendInProgress) {
                return null;
            } else {
                //Do the work
                sendInProgress = true;

                List<BigDataHistory> bigDataHistories = null;

                if (item == null) {
                    // Send Queued
                    bigDataHistories = sendQueued(context);
                } else {
                    // Send single item + queued
                    bigDataHistories = sendItem(context, item);
                }

                // Histories hold only items the server accepted, one log line each.
                if (bigDataHistories != null) {
                    for (BigDataHistory bigData : bigDataHistories) {
                        BigDataUtil.log("BigDataHistory", bigData.getId() + "/" + bigData.getStatus());
                    }
                }

                // Clearing the flag lets the next task do the work instead of returning early.
                sendInProgress = false;
                return null;
            }
        }
    }

    /**
     * Send a DataItem, enqueue if fail, processQueue if successful
     *
     * @return the history of the items successfully sent online
     */

    private synchronized List<BigDataHistory> sendItem(Context context, DataItem item) {

        List<BigDataHistory> bigDataHistories = new ArrayList<>();

        // An item that already carries a key keeps it; only a missing key is generated.
        if (item.getKey() == null) {
            item.generateKey();
        }

        if (type.shouldFlushQueue()) {
            // Flush the queue with items of the same type
            QueueStore.deleteByType(context, type);
        }

        List<QueueItem> items = new ArrayList<>();

        // The item is wrapped as a one-element queue so sendOnline treats it like stored rows; its
        // id comes from the item, not from the database.
        QueueItem queueItem = new QueueItem();
        queueItem.setContent(new Gson().toJson(item));
        queueItem.setId(item.getId());
        items.add(queueItem);


        SendResult sendResult = sendOnline(items, type);

        if (sendResult == null || sendResult.getSuccesses() == null || sendResult.getSuccesses().size() == 0) {
            // Send did not work for item, save into the queue
            BigDataUtil.log("SendTask", "sendOnline: failed. Adding to queue");
            QueueStore.enqueue(context, item, type);
        } else {

            // The list holds at most the single item sent, so only its first entry is recorded.
            QueueItem bigDataHistoryItem = sendResult.getSuccesses().get(0);
            if (bigDataHistoryItem != null) {
                BigDataHistory bigDataHistory = new BigDataHistory();
                bigDataHistory.setId(bigDataHistoryItem.getId());
                bigDataHistory.setStatus(bigDataHistoryItem.getStatus());
                bigDataHistories.add(bigDataHistory);
            }

            BigDataUtil.log("SendTask", "sendOnline: success. Processing queue");
            // Stored rows are sent only after the new item was accepted, and their histories are
            // appended after it.
            List<BigDataHistory> bigDataHistoriesQueue = sendQueued(context);
            if (bigDataHistoriesQueue != null) {
                bigDataHistories.addAll(bigDataHistoriesQueue);
            }
        }

        return bigDataHistories;
    }


    /**
     * Process items in queue, and delete them (if successful)
     *
     * @return the history of the items successfully sent online
     */
    private synchronized List<BigDataHistory> sendQueued(Context context) {

        List<BigDataHistory> bigDataHistories = new ArrayList<>();
        // The loop variable shadows the type field, so each batch goes to the endpoint of its own
        // type.
        for (BigDataType type : BigDataType.values()) {
            // Each type is sent in its own batch of up to batchSize rows, newest first.
            List<QueueItem> queue = QueueStore.getQueue(context, type, BigDataConstants.batchSize);
            if (queue != null && queue.size() > 0) {

                SendResult sendResult = sendOnline(queue, type);

                // Stays null when nothing was accepted, in which case deleteItems removes only
                // rows past the age cutoff and keeps the rest for retry.
                List<QueueItem> successes = null;

                if (sendResult != null && sendResult.getSuccesses() != null && sendResult.getSuccesses().size() > 0) {
                    successes = sendResult.getSuccesses();

                    for (QueueItem queueItem : successes) {
                        BigDataHistory bigDataHistory = new BigDataHistory();
                        bigDataHistory.setId(queueItem.getId());
                        bigDataHistory.setStatus(queueItem.getStatus());
                        bigDataHistories.add(bigDataHistory);
                    }
                }

                // Runs after every non-empty batch, including failed ones, so stale rows expire
                // even when sending keeps failing.
                QueueStore.deleteItems(context, successes);

            }
        }

        return bigDataHistories;
    }

    /**
     * Blocking call to send data online. Will return success/failed list of items
     */
    private synchronized SendResult sendOnline(List<QueueItem> queue, BigDataType type) {
        BigDataUtil.log("SendTask", "sendOnline");

        // null means failure to both callers: sendItem then enqueues the item, and sendQueued
        // keeps the rows.
        if (queue == null || queue.size() == 0) {
            BigDataUtil.log("SendTask", "sendOnline: empty");
            return null;
        }

        if (wifiOnly && !BigDataUtil.isWifiAvailable(context)) {
            BigDataUtil.log("sendOnline", "No WIFI - Exit!");
            return null;
        }

        String uuid = null;
        String url = null;

        // Each of these four types maps to an endpoint name and URL; any other type returns null.
        if (BigDataType.CREATE.equals(type)) {
            uuid = BigDataConstants.endpointNameCreate;
            url = BigDataConstants.urlCreate;
        } else if (BigDataType.SCAN.equals(type)) {
            uuid = BigDataConstants.endpointNameScan;
            url = BigDataConstants.urlScan;
        } else if (BigDataType.PROFILE.equals(type)) {
            uuid = BigDataConstants.endpointNameProfile;
            url = BigDataConstants.urlProfile;
        } else if (BigDataType.SETTINGS.equals(type)) {
            uuid = BigDataConstants.endpointNameSettings;
            url = BigDataConstants.urlSettings;
        } else {
            BigDataUtil.log("SendTask", "sendOnline: endPoint not found");
            return null;
        }

        // The request name is the endpoint name constant of the chosen type.
        RequestBase requestBase = new RequestBase();
        requestBase.setRequestName(uuid);

        DataString dataString = new DataString();
        dataString.setDataValue(dataValue);
        if (origin != null) {
            dataString.setOrigin(origin);
        }
        if (subject != null) {
            dataString.setSubject(subject);
        }
        if (sourceName != null) {
            dataString.setSourceName(sourceName);
        }

        List<String> items = new ArrayList<>();

        // Each content is already JSON text, so items is a list of JSON strings rather than
        // objects.
        for (QueueItem queueItem : queue) {
            items.add(queueItem.getContent());
        }

        dataString.setItems(items);

        // Gson writes each content as a quoted string with escaped inner quotes; fixJsonQuotes
        // then reshapes that text.
        String rba = gson.toJson(new DataString[]{dataString});

        rba = fixJsonQuotes(rba);

        // The placeholder reserves the spot where the escaped DataString JSON is spliced in after
        // requestBase is serialized, so Gson does not escape it a second time.
        RequestPair rp = new RequestPair();
        rp.setValue("**********");
        List<RequestPair> requestPairs = new ArrayList<>();
        requestPairs.add(rp);

        requestBase.setRequestPairs(requestPairs);

        URL urlObj = null;

        Response res;

        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            BigDataUtil.logError("", "Send", e);
            return null;
        }

        String data = gson.toJson(requestBase);
        // The placeholder is swapped for rba, making the pair's value a string that contains the
        // whole DataString array.
        data = data.replace("**********", rba);

        // A null reply fails the check below and makes the batch count as failed.
        res = this.client.post(urlObj, data, BigDataConstants.username, BigDataConstants.password);


        // Results are matched to items by position, so a count mismatch rejects the whole batch,
        // e.g. 3 items with 2 results.
        if (res == null || res.getResults() == null || queue.size() != res.getResults().length) {
            // Invalid results
            return null;
        }

        Result[] results = res.getResults();

        List<QueueItem> queueError = new ArrayList<>();
        List<QueueItem> queueSuccess = new ArrayList<>();

        for (int i = 0; i < results.length; i++) {

            Result queuePost = results[i];
            QueueItem queueItem = queue.get(i);
            // The Result code string is copied onto the item so the histories can report it.
            queueItem.setStatus(queuePost.getCode());

            BigDataUtil.log("sendOnline", queueItem.getId() + "/" + queueItem.getStatus());

            /*
            If HTTP status is 200 then check message. If message is not "OK" then consider it as error.
            if HTTP status is other than 200 then consider it as successful (as there is no sense to retain items having http other than 200)
            */

            // http code = {100, 200, 300,...}
            if (!"200".equals(queuePost.getCode()) || "OK".equalsIgnoreCase(queuePost.getMessage())) {
                // Reached for any code other than "200", e.g. "500", or for "200" with message
                // "ok" in any letter case; "200" with any other message goes to the error list.
                queueSuccess.add(queueItem);
                BigDataUtil.log("Success sending", "Item " + i);
            } else {
                queueError.add(queueItem);
                BigDataUtil.log("Error sending", "Item " + i);
            }
        }

        // Both lists keep the order of the input queue.
        return new SendResult(queueSuccess, queueError);
    }

    /**
     * Produces text where the items are inline objects and every quote is backslash-escaped, ready
     * to sit inside a JSON string value; e.g. [{"v":"x","items":["{\"a\":1}"]}] becomes
     * [{\"v\":\"x\",\"items\":[{\"a\":1}]}].
     */
    private synchronized String fixJsonQuotes(String jsonString) {

        // Unescaping first makes the inner item quotes plain, so the next step escapes outer and
        // inner quotes alike exactly once.
        jsonString = jsonString.replace("\\\"", "\"");
        jsonString = jsonString.replace("\"", "\\\"");

        // These three replacements drop the escaped quotes around each item, at the start of the
        // list, at its end and between neighbouring items.
        jsonString = jsonString.replace("[\\\"{", "[{");
        jsonString = jsonString.replace("}\\\"]", "}]");
        jsonString = jsonString.replace("}\\\",\\\"{", "},{");

        return jsonString;
    }

}

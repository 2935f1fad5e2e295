/*
 * Persists DataItems as JSON rows in an "item" table tagged with a type code, and reads and
 * deletes them as a retry queue. Each method initializes DatabaseManager from the given context,
 * borrows the database for a single query and then releases it. All methods are static and
 * synchronized on the class, so inserts, reads and deletes do not interleave.
 */
package com.zenlaro.bigdata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.zenlaro.bigdata.BigDataType;
import com.zenlaro.bigdata.constant.BigDataConstants;
import com.zenlaro.bigdata.io.object.DataItem;
import com.zenlaro.bigdata.io.object.QueueItem;
import com.zenlaro.bigdata.util.BigDataUtil;

import java.util.ArrayList;
import java.util.List;

public class QueueStore {

    /**
     * Returns silently when any argument is null; otherwise inserts one row holding the current
     * time in seconds, the type code and the item serialized by Gson.
     */
    public synchronized static void enqueue(Context context, DataItem data, BigDataType dataype) {
        if (context == null || data == null || dataype == null) {
            return;
        }
        DatabaseManager.initialize(context);
        DatabaseManager manager = DatabaseManager.getInstance();

        // Stored in whole seconds so deleteItems can compare it against maxTimeSeconds.
        int now = (int) (System.currentTimeMillis() / 1000);

        ContentValues values = new ContentValues();
        values.put("date", now);
        values.put("type", dataype.getCode());
        values.put("content", new Gson().toJson(data));
        manager.getDatabase().insert("item", null, values);
        manager.release();

    }

    /**
     * Returns at most limit rows of one type, newest first, with only id and raw JSON content; the
     * cursor is closed before returning.
     */
    public synchronized static List<QueueItem> getQueue(Context context, BigDataType dataype, int limit) {
        List<QueueItem> itemList = new ArrayList<>();
        DatabaseManager.initialize(context);
        DatabaseManager manager = DatabaseManager.getInstance();

        // The type code is concatenated into the selection, and limit becomes the SQL LIMIT text,
        // so a limit of 50 yields at most 50 rows.
        Cursor cursor = manager.getDatabase().query("item",
                new String[]{"id", "content"},
                "type=" + dataype.getCode(),
                null, null, null,
                "date DESC",
                String.valueOf(limit));

        String rowContent = null;

        // A row that throws while being read is logged and skipped, so the list can be shorter
        // than the number of matched rows.
        while (cursor.moveToNext()) {
            try {

                int ID = cursor.getInt(0);
                rowContent = cursor.getString(1);

                QueueItem queueItem = new QueueItem();
                queueItem.setContent(rowContent);
                queueItem.setId(ID);

                itemList.add(queueItem);
            } catch (Exception ex) {
                BigDataUtil.logError("getQueue", "Couldn't parse " + rowContent, ex);
            }
        }

        cursor.close();
        manager.release();

        return itemList;
    }

    /**
     * With a null type the where clause stays empty, and SQLiteDatabase.delete then removes every
     * row; any failure is logged and swallowed.
     */
    public synchronized static void deleteByType(Context context, BigDataType type) {
        try {
            DatabaseManager.initialize(context);
            DatabaseManager manager = DatabaseManager.getInstance();

            String whereClause = "";

            if (type != null) {
                whereClause = "type=" + type.getCode();
            }

            manager.getDatabase().delete("item", whereClause, null);
            manager.release();
        } catch (Exception ex) {
            BigDataUtil.logError("deleteQueue", "Couldn't delete", ex);
        }
    }

    /**
     * Removes, in one statement, rows older than maxTimeSeconds plus every row whose id is in
     * items; with null items only the age cutoff applies.
     */
    public synchronized static void deleteItems(Context context, List<QueueItem> items) {
        // Cutoff in epoch seconds, matching the date column written by enqueue; with now at
        // 1000000 and maxTimeSeconds at 3600, rows dated before 996400 go.
        int q12Date = (int) (System.currentTimeMillis() / 1000) - BigDataConstants.maxTimeSeconds;

        // Each id is appended with OR, so ids 3 and 7 give "date < 996400 OR id=3 OR id=7".
        String whereClause = "date < " + q12Date;
        if (items != null) {
            for (QueueItem i : items) {
                if (whereClause.length() > 0) {
                    whereClause += " OR id=" + i.getId();
                }
            }
        }

        BigDataUtil.log("deleteQueue", whereClause);

        try {
            DatabaseManager.initialize(context);
            DatabaseManager manager = DatabaseManager.getInstance();

            manager.getDatabase().delete("item", whereClause, null);
            manager.release();
        } catch (Exception ex) {
            BigDataUtil.logError("deleteQueue", "Couldn't delete", ex);
        }
    }


}

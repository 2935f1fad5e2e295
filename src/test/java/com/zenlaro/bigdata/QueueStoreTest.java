/*
 * Checks the bigdata upload queue under Robolectric. Items are enqueued per BigDataType, read back
 * by type with a size limit, and deleted by list. Rows older than BigDataConstants.maxTimeSeconds
 * are dropped when deleteItems gets null. A second test checks that findKeywords matches keywords
 * from the app's resources.
 */
package com.zenlaro.bigdata;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenlaro.bigdata.constant.BigDataConstants;
import com.zenlaro.bigdata.db.DatabaseManager;
import com.zenlaro.bigdata.db.QueueStore;
import com.zenlaro.bigdata.io.object.DataItem;
import com.zenlaro.bigdata.io.object.QueueItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueStoreTest {

    @Test
    public void queuedItemsAreKeptPerTypeUntilSentOrTooOld() {
        Context context = RuntimeEnvironment.getApplication();
        // The client is constructed before the queue is touched and is never used again.
        new BigDataClient(context, "suffix", true);
        DataItem scan = new DataItem();
        scan.setScan(true);
        QueueStore.enqueue(context, scan, BigDataType.SCAN);
        QueueStore.enqueue(context, scan, BigDataType.SCAN);
        QueueStore.enqueue(context, new DataItem(), BigDataType.CREATE);

        List<QueueItem> scans = QueueStore.getQueue(context, BigDataType.SCAN, BigDataConstants.batchSize);
        assertEquals(2, scans.size());
        // The queued content is stored as serialised text, so the scan flag appears as the JSON
        // pair checked here.
        assertEquals(true, scans.get(0).getContent().contains("\"Scan\":true"));

        // Deleting only the first of the two scans should leave one scan and leave the CREATE item
        // untouched.
        QueueStore.deleteItems(context, scans.subList(0, 1));
        assertEquals(1, QueueStore.getQueue(context, BigDataType.SCAN, 10).size());
        assertEquals(1, QueueStore.getQueue(context, BigDataType.CREATE, 10).size());

        DatabaseManager.initialize(context);
        // Every row's date moves back by maxTimeSeconds + 1, so each row is just past the age
        // limit. The manager is released afterwards, before QueueStore is used again.
        DatabaseManager.getInstance().getDatabase().execSQL("UPDATE item SET date = date - ?",
                new Object[]{BigDataConstants.maxTimeSeconds + 1});
        DatabaseManager.getInstance().release();
        // With a null list no item is named, yet both types end empty, so this call also drops the
        // rows that are too old.
        QueueStore.deleteItems(context, null);
        assertEquals(0, QueueStore.getQueue(context, BigDataType.SCAN, 10).size());
        assertEquals(0, QueueStore.getQueue(context, BigDataType.CREATE, 10).size());
    }

    @Test
    public void keywordsComeFromTheAppResources() {
        BigDataClient client = new BigDataClient(RuntimeEnvironment.getApplication(), "suffix", true);
        assertEquals(2, client.findKeywords("Join WIFI at http://x").size());
    }
}

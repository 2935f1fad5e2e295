/*
 * Parses a history listing reply into ListHistorySync with Gson and checks the success flag, a
 * code's uid and a device's id, alias and color; the JSON keys must match the model's fields or
 * their Gson names for these values to arrive.
 */
package la.droid.qr.qrsync.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class ListHistorySyncTest {

    @Test
    public void historyListingReadsCodesAndDevices() {
        ListHistorySync list = new Gson().fromJson("{\"ok\":true,\"count\":1,"
                + "\"codes\":[{\"uid\":\"u1\",\"device\":3,\"content\":\"hello\",\"starred\":true}],"
                + "\"devices\":[{\"id\":3,\"alias\":\"Phone\",\"color\":\"#ff0000\"}]}", ListHistorySync.class);

        assertTrue(list.isSuccess());
        assertEquals("u1", list.getCodes().get(0).getUid());
        assertEquals(3, list.getDevices().get(0).getId());
        assertEquals("Phone", list.getDevices().get(0).getAlias());
        assertEquals("#ff0000", list.getDevices().get(0).getColor());
    }
}

package la.droid.qr.wear;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import la.droid.qr.DeContacto;
import la.droid.qr.QrdLib;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.WearHelper;
import la.droid.qr.menu.HistoryItem;
import la.droid.qr.zxing.result.ResultHandlerFactory;

/**
 * This class answers sync requests from the wearable: when the wearable
 * sends a message requesting history items or bizcards, the matching
 * items are sent back.
 */
public class WearListener extends WearableListenerService {
	
	private WearHelper helper;

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		super.onMessageReceived(messageEvent);
		Util.log("WearListener", "onMessageReceived");
		
		// build the response depending on the requested path
		ArrayList<String> displayResults = new ArrayList<String>();
		// displayResults and data are filled in step, so index i in both lists refers to the same
		// item.
		ArrayList<String> data = new ArrayList<String>();
		// Any other path sends two empty lists back.
		if (messageEvent.getPath().equals("/sync/history")) {
			Util.log("WearListener", "/sync/history");
			
			// iterate and add to results until the 33KB limit is exceeded
			List<HistoryItem> allItems = QrdLib.getHistoryByText(this, null);
			
			int length = 0;
			if (allItems != null && allItems.size() > 0) {
				for (HistoryItem item : allItems) {
					displayResults.add(item.parsedResult.getDisplayContents().toString());
					data.add(item.data);
					length += item.parsedResult.getDisplayContents().toString().getBytes().length;
					length += item.data.getBytes().length;
					
					// The limit is checked only after an item is added, so the item that crosses
					// 33KB is still sent and the total can go over the limit by up to one item.
					// Sizes use the platform default charset.
					if (length > 33*1024) {
						break;
					}
				}
			}		
		} else if (messageEvent.getPath().equals("/sync/biz_card")){
			Util.log("WearListener", "/sync/biz_card");
			
			// iterate and resolve all cards
			SharedPreferences sharedPrefs = getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
			// Five slots are read: the bare prefix for i == 0, then the prefix followed by 1 to 4.
			for (int i=0;i<5; i++) {
				String bizcardKey = DeContacto.ownProfileExtraPrefix;
				if (i > 0) {
					bizcardKey += i;
				}
				String rawValue = sharedPrefs.getString(bizcardKey, "");
				// A missing key comes back as the empty default, so unset slots are skipped.
				if (rawValue.length() > 0) {
					displayResults.add(ResultHandlerFactory.makeResultHandler(this, new Result(rawValue, null, null, BarcodeFormat.QR_CODE)).getDisplayContents().toString());
					data.add(rawValue);
				} 
			}			
		}
		
		// send the sync response back to the wearable
		Util.executeTask(helper.new SendListTask(displayResults, data));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Util.log("WearListener", "onCreate");
		// The helper is created here because onMessageReceived and onDestroy both use it.
		this.helper = new WearHelper(this, WearHelper.ACTION.RESPOND);		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.log("WearListener", "onDestroy");
		this.helper.disconnect();
	}

}

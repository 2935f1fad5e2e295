/*
 * Sends QR images and lists of QR texts from the phone to a paired watch through the Wearable data
 * layer. The constructor decides whether the helper is enabled and, if so, starts a
 * GoogleApiClient whose callbacks keep the connected flag current. Both AsyncTasks share that flag
 * and lastSentTime. Each one waits about five seconds for a connection, skips a send less than 250
 * ms after the last one, and passes its data to postQrImage or postQrList, which write a data item
 * under "/qrimage" or "/qrlist".
 */
package la.droid.qr.comun;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import la.droid.qr.zxing.result.ResultHandlerFactory;

public class WearHelper {

	/**
	 * The code is appended to "pref_wear_actions" to form each action's switch key, e.g. SCAN
	 * reads "pref_wear_actionsS".
	 */
	public enum ACTION {
		BUSINESS("B"), CREATE("C"), SCAN("S"), RESPOND("R");

		public String code;

		ACTION(String c) {
			code = c;
		}
	}

	public boolean enabled;
	public boolean connected = false;

	/**
	 * Shared by both task types of this helper, so an image and a list sent within 250 ms of each
	 * other suppress the later one.
	 */
	private long lastSentTime = 0;

	private GoogleApiClient client;
	private Context context;
	private SharedPreferences prefs;
	private ACTION action;

	/**
	 * A remote-config flag is checked first and turns everything off. Otherwise each action except
	 * RESPOND also needs its preference, which defaults to true. When disabled, client stays null
	 * and no connection is attempted.
	 */
	public WearHelper(Context context, ACTION action) {
		this.context = context;
		this.action = action;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

		if (remoteConfig.getBoolean("disable_smartwatch")) {
			client = null;
			this.enabled = false;
			Util.log("WearUtil", "Everything is disabled by remote config");
			return;
		}

		if (ACTION.RESPOND != action) {
			boolean pref = prefs.getBoolean("pref_wear_actions" + action.code, true);
			if (!pref) {
				client = null;
				this.enabled = false;
				Util.log("WearUtil", action.toString() + " is disabled");
				return;
			}
		}
		this.enabled = true;
		// The client is built on the application context. connect is asynchronous, and connected
		// turns true only in onConnected.
		client = new GoogleApiClient.Builder(context.getApplicationContext())
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						Util.log("WearUtil", "onConnected: " + connectionHint);

						connected = true;
					}

					@Override
					public void onConnectionSuspended(int cause) {
						Util.log("WearUtil", "onConnectionSuspended: " + cause);

						connected = false;
					}
				}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						Util.log("WearUtil", "onConnectionFailed: " + result);

						connected = false;
					}
				}).addApi(Wearable.API) // Register the API
				.build();
		client.connect();
	}

	/**
	 * Does nothing while the client is null or not yet connected.
	 */
	public void disconnect() {
		if (client != null && connected)
			client.disconnect();
	}

	public class SendQrImageTask extends AsyncTask<Void, Void, Void> {

		private String content;
		private int foreground;
		private int background;
		private int border;

		public SendQrImageTask(String text) {
			this(text, 0, Color.BLACK, Color.BLACK);
		}

		public SendQrImageTask(String text, int color) {
			this(text, 0, color, color);
		}

		public SendQrImageTask(String text, int margin, int foreground, int background) {
			this.content = text;
			this.foreground = foreground;
			this.background = background;
			this.border = margin;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return sendQrImage(params);
		}

		/**
		 * Returns early when disabled or when the last send was under 250 ms ago. The loop runs
		 * five times and sleeps one second only while not connected, so it waits at most about
		 * five seconds.
		 */
		protected Void sendQrImage(Void... params) {
			if (!enabled)
				return null;
			if (System.currentTimeMillis() - lastSentTime < 250)
				return null;
			for (int i = 0; i < 5; i++) {
				if (!connected) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
			if (connected) {
				// Wrapping the text as a QR_CODE result lets the result handler produce the
				// readable text shown on the watch; the image is rendered at size 240.
				Result rawres = new Result(content, null, null, BarcodeFormat.QR_CODE);
				String contentText = ResultHandlerFactory.makeResultHandler(context, rawres).getDisplayContents().toString();
				Bitmap bitmap = Util.getQrImage(content, null, 240, border, foreground, background, 0);
				postQrImage(contentText, bitmap);
				// lastSentTime moves only after a send, so a skipped or timed-out attempt doesn't
				// throttle the next one.
				lastSentTime = System.currentTimeMillis();
			}
			return null;
		}

	}

	public class SendListTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<String> visibleList;
		private ArrayList<String> fullList;

		public SendListTask(ArrayList<String> visibleList, ArrayList<String> fullList) {
			this.visibleList = visibleList;
			this.fullList = fullList;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return sendList(params);
		}

		/**
		 * Sleeps 500 ms first, then applies the same enabled check, throttle and connection wait
		 * as sendQrImage.
		 */
		protected Void sendList(Void... params) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}

			if (!enabled)
				return null;
			if (System.currentTimeMillis() - lastSentTime < 250)
				return null;
			for (int i = 0; i < 5; i++) {
				if (!connected) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
			if (connected) {
				postQrList(visibleList, fullList);
				lastSentTime = System.currentTimeMillis();
			}
			return null;
		}

	}

	/**
	 * Returns null for a null bitmap; PNG is lossless, so the quality argument has no effect.
	 */
	private static byte[] toPngBytes(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private void postQrImage(String text, Bitmap bitmap) {
		if (client == null || bitmap == null || !connected)
			return;
		try {
			PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/qrimage");

			DataMap dataMap = dataMapRequest.getDataMap();
			dataMap.putByteArray("la.droid.qr.wear.qr_image", toPngBytes(bitmap));
			dataMap.putString("la.droid.qr.wear.qr_content", text);
			dataMap.putBoolean("la.droid.qr.wear.screen_on", prefs.getBoolean("pref_wear_screen_on", false));
			dataMap.putBoolean("la.droid.qr.wear.vibrate", prefs.getBoolean("pref_wear_vibrate", true));
			// is_create is true for every action except SCAN.
			dataMap.putBoolean("la.droid.qr.wear.is_create", !action.equals(ACTION.SCAN));
			// A fresh timestamp makes each request differ from the stored data item, so resending
			// the same QR still reaches the watch as a change.
			dataMap.putLong("time", System.currentTimeMillis());

			PutDataRequest dataMapReq = dataMapRequest.asPutDataRequest();
			Wearable.DataApi.putDataItem(client, dataMapReq);
		} catch (Exception e) {
			Util.logException("WearHelper", "Can't postQrImage", e);
		}
		Util.log("WearUtil", "postQrImage success");
	}

	private void postQrList(ArrayList<String> visibleList, ArrayList<String> fullList) {
		if (client == null || !connected)
			return;
		PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/qrlist");

		DataMap dataMap = dataMapRequest.getDataMap();
		dataMap.putStringArrayList("la.droid.qr.wear.list_visible", visibleList);
		dataMap.putStringArrayList("la.droid.qr.wear.list_full", fullList);
		dataMap.putBoolean("la.droid.qr.wear.screen_on", prefs.getBoolean("pref_wear_screen_on", false));
		dataMap.putLong("time", System.currentTimeMillis());

		PutDataRequest dataMapReq = dataMapRequest.asPutDataRequest();
		Wearable.DataApi.putDataItem(client, dataMapReq);
		Util.log("WearUtil", "postQrList success");
	}
}

/*
 * Connects the device to the Wi-Fi network described by a scanned WifiParsedResult, doing the work
 * off the UI thread. onPreExecute shows a cancelable progress dialog. doInBackground turns Wi-Fi
 * on if needed, then picks open, WEP or WPA setup from the encryption type and builds a
 * WifiConfiguration. Any saved network with the same SSID string is replaced before the new one is
 * added and enabled. Failures are stored in errorResId on the worker thread, and onPostExecute
 * shows them as a long toast after dismissing the dialog.
 */
package la.droid.qr.wifi.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.zxing.client.result.WifiParsedResult;

import java.util.List;
import java.util.regex.Pattern;

import la.droid.qr.R;
import la.droid.qr.comun.Util;

/**
 * Task para conectar via wifi a la red descrita por el ParsedResult.
 * 
 */
public final class WifiConnectTask extends
		AsyncTask<WifiParsedResult, Object, Object> {

	private final WifiManager wifiManager;
	private final Activity activity;
	private ProgressDialog progressDialog;

	/**
	 * String resource id of the failure to report, where 0 means success; it is written in
	 * doInBackground and read in onPostExecute, which the task framework runs afterwards.
	 */
	private int errorResId = 0;

	public WifiConnectTask(WifiManager manager, Activity activity) {
		this.wifiManager = manager;
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, "", activity
				.getString(R.string.wifi_connecting), true);
		progressDialog.setCancelable(true);
		// Cancelling the dialog cancels the task with interruption, so onPostExecute is not called
		// and no error toast appears.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					cancel(true);
				} catch (Exception e) {
				}
			}
		});
		progressDialog.show();
	}

	@Override
	protected Object doInBackground(WifiParsedResult... result) {

		WifiParsedResult wifiResult = result[0];

		if (!wifiManager.isWifiEnabled()) {
			if (wifiManager.setWifiEnabled(true)) {
				// Waits up to about ten seconds with one check per second, and gives up with
				// wifi_not_enable after the tenth sleep; an interrupted sleep still counts as one
				// attempt.
				int intentos = 0;
				while (!wifiManager.isWifiEnabled()) {
					if (intentos >= 10) {
						errorResId = R.string.wifi_not_enable;
						return null;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
					intentos++;
				}
			} else {
				// setWifiEnabled returned false, so the request was refused and there is nothing
				// to wait for.
				errorResId = R.string.wifi_not_enable;
				return null;
			}
		}

		String type = wifiResult.getNetworkEncryption();
		NetworkType networkType;
		try {
			networkType = NetworkType.fromEncryption(type);
		} catch (IllegalArgumentException ignored) {
			errorResId = R.string.wifi_invalid;
			return null;
		}
		// Open networks skip the password check, while WEP and WPA need a non-empty password;
		// without one, wifi_no_password is reported and no network is touched.
		if (networkType == NetworkType.NO_PASSWORD) {
			connectOpen(wifiManager, wifiResult);
		} else {
			String password = wifiResult.getPassword();
			if (password == null || password.length() == 0) {
				errorResId = R.string.wifi_no_password;
				return null;
			}
			if (networkType == NetworkType.WEP) {
				connectWep(wifiManager, wifiResult);
			} else if (networkType == NetworkType.WPA) {
				connectWpa(wifiManager, wifiResult);
			}
		}

		// The result value is unused; the outcome travels through errorResId.
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		try {
			progressDialog.dismiss();
		} catch (Exception e) {

		}

		if (errorResId != 0) {
			Util.showToast(activity, errorResId,
					Toast.LENGTH_LONG);
		}
	}

	private void addAndEnableNetwork(
			WifiManager manager,
			WifiConfiguration config) {

		// Si ya había configurada una red con ese SSID, borrala primero
		Integer networkId = findNetworkId(manager, config.SSID);
		// config.SSID is already in its quoted or raw-hex form here, so only saved entries with
		// the identical string match; for example, SSID Home matches a saved "\"Home\"" entry.
		if (networkId != null) {
			manager.removeNetwork(networkId);
			manager.saveConfiguration();
		}

		// agrega network con los parametros dados
		int newNetworkId = manager.addNetwork(config);
		// A negative id means the system rejected the configuration. Passing true to enableNetwork
		// also disables the other networks, so the device attaches to this one.
		if (newNetworkId >= 0) {
			// y habilitalo
			if (manager.enableNetwork(newNetworkId, true)) {
				manager.saveConfiguration();
			} else {
				errorResId = R.string.wifi_error_enable;
			}
		} else {
			// si fallo el agregar
			errorResId = R.string.wifi_error_add;
		}
	}

	/**
	 * Returns a config that holds only the SSID; each connect method then adds its own security
	 * flags.
	 */
	private WifiConfiguration createConfiguration(WifiParsedResult wifiResult) {
		// Start from empty sets for the new network.
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		config.SSID = toWifiString(
				// Wrapped in quotation marks unless it is all hex digits
				wifiResult.getSsid());

		return config;
	}

	private void connectWep(WifiManager manager, WifiParsedResult wifiResult) {

		WifiConfiguration config = createConfiguration(wifiResult);
		// For example, the 10-digit hex password 0123456789 is stored raw as a key, while abc or a
		// 12-digit hex string is quoted as text.
		config.wepKeys[0] = toWifiString(
				wifiResult.getPassword(),
				// Allow raw hex keys of 10, 26 or 58 digits
				10, 26, 58);

		// The single key sits in slot 0 and is used for sending; the group ciphers list both WEP
		// key sizes plus TKIP and CCMP.
		config.wepTxKeyIndex = 0;
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		addAndEnableNetwork(manager, config);
	}

	private void connectWpa(WifiManager manager, WifiParsedResult wifiResult) {
		WifiConfiguration config = createConfiguration(wifiResult);
		// Any password that is not exactly 64 hex digits is quoted as a passphrase.
		config.preSharedKey = toWifiString(
				wifiResult.getPassword(),
				// Allow a raw hex key of 64 digits only
				64);

		// Lists both the WPA and RSN protocols with TKIP and CCMP ciphers, so one config covers
		// both protocol versions.
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		config.allowedKeyManagement
				.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		config.allowedKeyManagement
				.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		config.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.TKIP);
		config.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.CCMP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		addAndEnableNetwork(manager, config);
	}

	/**
	 * For an open network, key management is NONE and no key is set.
	 */
	private void connectOpen(WifiManager manager, WifiParsedResult wifiResult) {
		WifiConfiguration config = createConfiguration(wifiResult);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		addAndEnableNetwork(manager, config);
	}

	/**
	 * Returns the networkId of the first saved network whose SSID string equals ssid exactly, or
	 * null when nothing matches, the list is null or empty, or the lookup throws.
	 */
	private static Integer findNetworkId(WifiManager manager, String ssid) {
		try {
			List<WifiConfiguration> configuredNetworks = manager
					.getConfiguredNetworks();
			if (configuredNetworks != null && configuredNetworks.size() > 0) {
				for (WifiConfiguration existingConfig : configuredNetworks) {
					if (existingConfig != null && existingConfig.SSID != null) {
						if (existingConfig.SSID.equals(ssid)) {
							return existingConfig.networkId;
						}
					}
				}
			}
		} catch (Throwable t) {
			// just swallow as a safety mechanism
		}
		return null;
	}

	/**
	 * With no lengths given, any all-hex value stays raw; for example, SSID CAFE is kept as CAFE
	 * while Home becomes "\"Home\"".
	 */
	private static String toWifiString(String value, int... allowLengths) {
		return isHexKey(value, allowLengths) ? value : quote(value);
	}

	/**
	 * Null or empty input yields null. A value that already starts and ends with a double quote is
	 * returned as is, so it is never quoted twice; a lone " character also counts as already
	 * quoted.
	 */
	private static String quote(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
			return value;
		}
		return '\"' + value + '\"';
	}

	private static final Pattern HEX_PATTERN = Pattern.compile("[0-9A-Fa-f]+");

	/**
	 * The value must be non-empty and all hex digits, since the + in HEX_PATTERN rejects an empty
	 * string; when lengths are given, its length must also equal one of them.
	 */
	private static boolean isHexKey(CharSequence value, int... allowLengths) {
		if (value == null) {
			return false;
		}
		if (!HEX_PATTERN.matcher(value).matches()) {
			return false;
		}
		if (allowLengths.length == 0) {
			return true;
		}
		for (int length : allowLengths) {
			if (value.length() == length) {
				return true;
			}
		}
		return false;
	}
}

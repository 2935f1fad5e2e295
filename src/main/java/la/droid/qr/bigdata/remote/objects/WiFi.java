/*
 * A network's name and encryption type under Ssid and Encryption; there is no password field, so
 * none is sent.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A scanned Wi-Fi network, as the statistics server receives it.
 */
public class WiFi implements Serializable {

	@SerializedName("Ssid")
	private String ssid;

	@SerializedName("Encryption")
	private String encryption;

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}
}

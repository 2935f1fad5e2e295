package la.droid.qr.zapper.installation;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import la.droid.qr.QrdLib;
import la.droid.qr.comun.Util;

/**
 * Keeps one installation id. It is read from memory first, then from the INSTALLATION preference,
 * then from the INSTALLATION file in the files dir. Failing all of those, it is a new random UUID.
 */
public class DeviceSuffix {
	private static String cachedInstallationId = null;

	/***
	 * Obtiene el id de la instalacion del telefono
	 */
	public static String getInstallationId(Context context) {
		// The class lock lets concurrent first callers all get the same id, and only one UUID is
		// created.
		synchronized (DeviceSuffix.class) {
			if (cachedInstallationId == null) {
				// Try from preferences.
				SharedPreferences prefs = context.getSharedPreferences(
						QrdLib.prefsName,
						0);
				cachedInstallationId = prefs.getString("INSTALLATION", null);
				if (cachedInstallationId == null) {
					cachedInstallationId = loadInstallationFile(context);
					if (cachedInstallationId == null) {
						cachedInstallationId = UUID.randomUUID().toString();
						Util.log("INSTALLATION",
								"New: " + cachedInstallationId);
					} else {
						Util.log("INSTALLATION",
								"From File: " + cachedInstallationId);
					}
					// An id from the file or a new UUID is written back, so later calls read it
					// from preferences.
					prefs.edit().putString("INSTALLATION", cachedInstallationId).commit();
				} else {
					Util.log("INSTALLATION",
							"From preferences: " + cachedInstallationId);
				}
			} else {
				Util.log("INSTALLATION",
						"From memory: " + cachedInstallationId);
			}
			return cachedInstallationId;
		}
	}

	/**
	 * Returns null if the file is absent or any exception occurs, which makes the caller create a
	 * new UUID.
	 */
	private static String loadInstallationFile(Context context) {
		synchronized (DeviceSuffix.class) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				// All problems, one way or another, are failures to load the data.
				// So catch Exception and return null if anything goes wrong.
				String data = installation.exists() ? readFileText(installation) : null;
				// Delete the old file once it has been read.
				installation.delete();
				return data;
			} catch (Exception e) {
				// Anything goes wrong, just return null and we'll create a new ID.
				return null;
			}
		}
	}

	private static String readFileText(File file) throws IOException {
		RandomAccessFile rf = new RandomAccessFile(file, "r");
		byte[] bytes = new byte[(int) rf.length()];
		rf.readFully(bytes);
		rf.close();
		// Decoded with the platform default charset. The whole file, including any trailing
		// newline, becomes the id.
		return new String(bytes);
	}
}

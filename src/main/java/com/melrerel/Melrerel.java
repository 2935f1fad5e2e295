package com.melrerel;

import android.content.Context;
import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class Melrerel {

	// reference to client to enable instrumentation
	private static MelrerelClient mClient;

	/***********************************************************
	 * Setup related API calls
	 **********************************************************/

	/**
	 * Setup should be called only once, preferably in onCreate() of the home
	 * activity. It stores the context and configuration and starts the
	 * asynchronous setup task.
	 * 
	 * @param context
	 * @param configuration
	 */
	public static void Setup(Context context, Configuration configuration) {
		// The context is stored before anything else because every preference read below goes
		// through it; getAppId() would fail on a null context.
		MelrerelManager.mContext = context;
		MelrerelManager.mConfiguration = configuration;

		// Restore default values while no server configuration has been stored
		if (MelrerelManager.getAppId().longValue() == 0L) {
			MelrerelManager.setConfiguration(Configuration.MAILBOX_TITLE, "Inbox");
			MelrerelManager.setConfiguration(Configuration.RTL, true);
			MelrerelManager.setConfiguration(Configuration.MORE_APPS_ENABLED, false);
			MelrerelManager.setConfiguration(Configuration.FEEDBACK_ENABLED, false);
		}
		
		Utils.setupLogger();
		
		// Setup runs asynchronously, so isReady() stays false until that task sets the ready flag;
		// callers must not expect the SDK to be usable right after this returns.
		Setup setup = new Setup();
		setup.execute();
	}

	/**
	 * Check if Melrerel is ready. This means that all identifiers received from setup call, registration with GCM, etc., are available
	 * and the SDK is ready to do meaningful work.
	 * Applications are expected to perform work that is dependent on the application's internal (static) data, and on Melrerel related
	 * data, when Melrerel is in a 'ready' state.
	 * @return - true if SDK is ready for work, or false otherwise
	 */
	public static boolean isReady() {
		if(!MelrerelManager.mReady) {
			Utils.Debug("Melrerel is not ready yet!");
		}
		return MelrerelManager.mReady;
	}

	/**
	 * Reports the app as active once the SDK is ready, waiting up to about 25 seconds (5 checks, 5
	 * seconds apart) in the background.
	 */
	public static void onStart() {
		// Using async to avoid blocking the main thread
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				int trying = 0;
				// Wait for the setup task to complete, retrying up to 5 times
				// with 5 seconds between attempts
				while(trying++ < 5) 
					if(!isReady()) {
						try {
							// Sleeping here is acceptable only because this runs in
							// doInBackground, off the main thread.
							Thread.sleep(5000L);
						} catch (InterruptedException e) {
							Utils.Debug("reportApplicationActive error: failed to sleep while waiting to isReady()");
							Utils.DebugException(e);
						}
					} else {
						try {
							MelrerelManager.reportApplicationActive();
						} catch (MelrerelClientException e) {
							Utils.DebugException(e);
						}
						// Leaving the loop after one report keeps the active event from being sent
						// more than once per onStart.
						break;
					}
				// A report on the fifth attempt also leaves trying at 5, so this message is logged
				// then too, not only when every attempt failed.
				if(trying >= 5)
					Utils.Debug("reportApplicationActive error: failed to notify even after 5 times");
				return null;
			}
		}.execute();
	}

	/***********************************************************
	 * onStop() API calls
	 **********************************************************/

	/**
	 * onStop should be called whenever the application was closed or has been
	 * put in the background
	 */
	public static void onStop() {
		// Stores the stop time only when ready; onStart reads it next time to compute the time
		// spent in the app.
		if(isReady())
			MelrerelManager.setTimeInAppT1();
		// Calculation of time in app is performed when we notify about app start in onStart() while async task is running
	}

	/***********************************************************
	 * setDeviceAlias
	 **********************************************************/

	/**
	 * Set new device alias
	 * 
	 * @param alias
	 *            New device alias
	 * @return true on success, false otherwise
	 */
	public static boolean setDeviceAlias(String alias) {
		// The alias request is sent only when the SDK is ready.
		if (isReady()) {
			JSONObject result = mClient.alias("set", alias);
			return mClient.getBooleanResult(result);
		}
		return false;
	}

	/***********************************************************
	 * removeDeviceAlias
	 **********************************************************/

	/**
	 * Remove previously registered device alias
	 * 
	 * @return true on success, false otherwise
	 */
	public static boolean removeDeviceAlias() {
		// As with setDeviceAlias, the remove request is sent only when the SDK is ready.
		if (isReady()) {
			JSONObject result = mClient.alias("remove", null);
			return mClient.getBooleanResult(result);
		}
		return false;
	}

	/***********************************************************
	 * getDeviceAlias
	 **********************************************************/

	/**
	 * Get the current device alias
	 * 
	 * @return Device alias, or null on error
	 */
	public static String getDeviceAlias() {
		String result = null;
		// Unlike set and remove, get only contacts the server when the SDK is ready.
		if (isReady()) {
			JSONObject json = mClient.alias("get", null);
			result = mClient.getStringResult(json);
		}
		return result;
	}

	/***********************************************************
	 * addTagsToDevice
	 **********************************************************/

	/**
	 * Add new tags to already existing device tags
	 * 
	 * @param tags
	 *            New tags to be added to a list of already existing device tags
	 * @return true on success, false otherwise
	 */
	public static boolean addTagsToDevice(ArrayList<String> tags) {
		// Returns false both when not ready and when the server reports failure; callers cannot
		// tell these apart.
		boolean result = false;
		if (isReady()) {
			JSONObject json = mClient.tag("set", tags);
			result = mClient.getBooleanResult(json);
		}
		return result;
	}

	/***********************************************************
	 * removeTagsFromDevice
	 **********************************************************/

	/**
	 * Remove current tags from the list of already existing device tags.
	 * 
	 * @param tags
	 *            Tags to remove from existing tags list of the device
	 * @return true on success, false otherwise
	 */
	public static boolean removeTagsFromDevice(ArrayList<String> tags) {
		boolean result = false;
		if (isReady()) {
			JSONObject json = mClient.tag("remove", tags);
			result = mClient.getBooleanResult(json);
		}
		return result;
	}

	/***********************************************************
	 * getDeviceTags
	 **********************************************************/

	/**
	 * Get the current device tags
	 * 
	 * @return Device tags list or null on error
	 */
	public static ArrayList<String> getDeviceTags() {
		ArrayList<String> tags = null;
		if (isReady()) {
			JSONObject json = mClient.tag("get");
			// If an error occurs, we won't continue
			if (json != null) {
				tags = mClient.getArrayResult(json);
			}
		}
		return tags;
	}

	/***********************************************************
	 * getTagList
	 **********************************************************/

	/**
	 * Get the tag list of the campaigns associated with this device
	 * 
	 * @return The tag list or null on error
	 */
	public static ArrayList<String> getTagList() {
		ArrayList<String> tags = null;
		if (isReady()) {
			JSONObject json = mClient.tag("tagList");
			// If an error occurs, we won't continue
			if (json != null) {
				tags = mClient.getArrayResult(json);
			}
		}
		return tags;
	}

	/***********************************************************
	 * getDeviceOsName
	 **********************************************************/

	/**
	 * Get the current device Android OS name
	 * <p>
	 * e.g "Android"
	 * 
	 * @return The device Android OS name or null on error
	 */
	public static String getDeviceOsName() {
		String result = null;
		if (isReady())
			result = mClient.getStringAttribute("osName");
		return result;
	}

	/***********************************************************
	 * getDeviceOsNumber
	 **********************************************************/

	/**
	 * Get the current device Android OS version number.
	 * <p>
	 * e.g "2.0.1"
	 * 
	 * @return The device Android OS version number or null on error
	 */
	public static String getDeviceOsNumber() {
		String result = null;
		if (isReady())
			result = mClient.getStringAttribute("osNumber");
		return result;
	}

	/***********************************************************
	 * getHardwareType
	 **********************************************************/

	/**
	 * Get the current device hardware type
	 * 
	 * @return The device hardware type or null on error
	 */
	public static String getHardwareType() {
		String result = null;
		if (isReady())
			result = mClient.getStringAttribute("hardwareType");
		return result;
	}

	/***********************************************************
	 * getDeviceLocale
	 **********************************************************/

	/**
	 * Get the current device locale
	 * <p>
	 * e.g en_US
	 * 
	 * @return The device locale or null on error
	 */
	public static String getDeviceLocale() {
		String result = null;
		if (isReady())
			result = mClient.getStringAttribute("locale");
		return result;
	}

	/***********************************************************
	 * getDeviceCountry
	 **********************************************************/

	/**
	 * Get the current device country code
	 * <p>
	 * e.g US
	 * 
	 * @return The device country code or null on error
	 */
	public static String getDeviceCountry() {
		String result = null;
		if (isReady())
			result = mClient.getStringAttribute("countryCode");
		return result;
	}

	/***********************************************************
	 * getDevicePlatform
	 **********************************************************/

	/**
	 * Get the current device platform
	 * <p>
	 * e.g Android
	 * 
	 * @return The device platform or null on error
	 */
	public static String getDevicePlatform() {
		String result = null;
		if (isReady())
			result = mClient.getStringAttribute("platform");
		return result;
	}

	/***********************************************************
	 * getDeviceSdkVersion Client version, informed to Melrerel *
	 **********************************************************/

	public static String getDeviceSdkVersion() {
		// Needs no readiness check because the client version is a constant in Configuration.
		return MelrerelManager.getAppClientVersion();
	}

	/***********************************************************
	 * getDeviceResolution
	 **********************************************************/

	/**
	 * Get the current device display resolution. <p>e.g 480x854
	 * 
	 * @return The device display resolution or null on error
	 */
	public static String getDeviceResolution() {
		String result = null;
		if (isReady())
			result = mClient.getStringAttribute("resolution");
		return result;
	}

	/***********************************************************
	 * getDeviceDensity
	 **********************************************************/

	/**
	 * Get the current device display pixel density.
	 * <p>e.g 240 (DPI = Dots Per Inch)
	 * 
	 * @return The device display pixel density or null on error
	 */
	public static String getDeviceDensity() {
		String result = null;
		if (isReady())
			result = mClient.getStringAttribute("density");
		return result;
	}

	/***********************************************************
	 * increaseInAppPayment
	 **********************************************************/

	/**
	 * Increase the in app purchase payment of this device
	 * 
	 * @param inAppPayment
	 *            the payment amount to add
	 * 
	 * @return true if operation was successful or false otherwise
	 */
	public static boolean increaseInAppPayment(float inAppPayment) {
		// The amount is added to the server-side total, not assigned, because the operation is
		// "increase".
		boolean result = false;
		if (isReady())
			result = mClient.assignAttribute(
					"increase",
					"payment", inAppPayment);
		return result;
	}

	/***********************************************************
	 * increaseNumProductPurchased
	 **********************************************************/

	/**
	 * Increase the number of product purchased of this device
	 * 
	 * @param num
	 *            the number of products to add
	 * 
	 * @return true if operation was successful or false otherwise
	 */
	public static boolean increaseNumProductPurchased(int num) {
		boolean result = false;
		if (isReady())
			result = mClient.assignAttribute(
					"increase",
					"numProductPurchased", num);
		return result;
	}

	/***********************************************************
	 * getInAppPayment
	 **********************************************************/

	/**
	 * Get the amount of in app purchase payment of this device
	 * 
	 * @return the amount of in app purchase payment of this device or null
	 *         on error
	 */
	public static Double getInAppPayment() {

		Double result = null;
		if (isReady()) {
			Object attribute = mClient
					.getAttribute("payment");
			if (attribute == null) {
				Utils.Log("getInAppPayment: attribute value is null");
			} else if (attribute instanceof Double) {
				result = (Double) attribute;
			} else {
				Utils.Log("getInAppPayment: " + attribute
						+ " is not a valid float number");
			}
		}
		return result;

	}

	/***********************************************************
	 * getNumProductPurchased
	 **********************************************************/

	/**
	 * Get the number of products purchased of this device
	 * 
	 * @return the number of products purchased of this device or null on
	 *         error
	 */
	public static Integer getNumProductPurchased() {
		Integer result = null;
		if (isReady()) {
			Object attribute = mClient
					.getAttribute("numProductPurchased");
			if (attribute == null) {
				Utils.Log("getNumProductPurchased: attribute value is null");
			} else if (attribute instanceof Integer) {
				result = (Integer) attribute;
			} else {
				Utils.Log("getNumProductPurchased: " + attribute
						+ " is not a valid Integer number");
			}
		}
		return result;
	}

	/**
	 * Must be called before the methods that use mClient.
	 */
	public static void setClient(MelrerelClient client) {
		mClient = client;
	}

}

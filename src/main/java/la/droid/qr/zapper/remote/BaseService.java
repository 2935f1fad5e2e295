/*
 * Base class for the remote services. The constructor fixes the server base URL and picks an
 * IHttpConnection. Subclasses then build URLs with buildURL and send them through
 * executeGetRequest or executePostRequest. Every request first checks for a connected network.
 * With no network it returns a failed BaseResponse carrying the wifi_connect_failed message and
 * never touches the connection. The context and a single Gson instance are kept in protected
 * fields so subclasses can read resources and parse response bodies.
 */
package la.droid.qr.zapper.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;

import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;

import la.droid.qr.R;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.HttpVerb;
import la.droid.qr.zapper.remote.objects.BaseResponse;
import la.droid.qr.zapper.remote.protocol.HttpClientConnectionImpl;
import la.droid.qr.zapper.remote.protocol.HttpURLConnectionImpl;
import la.droid.qr.zapper.remote.protocol.IHttpConnection;

@SuppressLint("NewApi")
public class BaseService {

	protected Context context;
	protected Gson gson;
	private IHttpConnection httpConnection;
	private boolean devMode;
	private String serverUrl;
	private URL baseURL;

	public BaseService(Context context) {
		this.context = context;
		this.gson = new Gson();
		// Crear la instancia de HttpConnections adecuada
		if (Build.VERSION.SDK_INT > 10) {
			httpConnection = new HttpURLConnectionImpl(context);
		} else {
			httpConnection = new HttpClientConnectionImpl(context);
		}
		if (Build.VERSION.SDK_INT > 9) {
			// permitAll lifts the StrictMode thread checks, so the blocking network calls made by
			// subclasses do not trip a policy violation when run on the calling thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		httpConnection = new HttpClientConnectionImpl(context);
		// Crear el objeto de URL base del servidor con el que vamos a comunicarnos
		devMode = Boolean.parseBoolean(context.getString(R.string.settings_dev_enabled));
		String serverProtocol = context.getString(R.string.settings_server_protocol_dev);
		String serverDomain = context.getString(R.string.settings_server_domain_dev);
		String serverPath = context.getString(R.string.settings_server_path_dev);
		String serverPort = context.getString(R.string.settings_server_port_dev);
		if (!devMode) {
			serverProtocol = context.getString(R.string.settings_server_protocol_live);
			serverDomain = context.getString(R.string.settings_server_domain_live);
			serverPath = context.getString(R.string.settings_server_path_live);
			serverPort = context.getString(R.string.settings_server_port_live);
		}
		serverUrl = serverProtocol + "://" + serverDomain + ":" + serverPort + serverPath;
		// The setting pref_zapper_server names another address for the server (this machine's, for tests)
		serverUrl = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("pref_zapper_server", serverUrl);
		// When serverUrl does not parse, baseURL stays null, Util.mostrarToast is called with
		// zl_error, and construction still completes.
		try {
			baseURL = new URL(serverUrl);
		} catch (MalformedURLException e) {
			Util.mostrarToast((Activity) context, context.getString(R.string.zl_error));
		}
 
	}

	/**
	 * Returns whatever the IHttpConnection produces when a network is up; otherwise a fresh
	 * BaseResponse marked unsuccessful, so callers always get a non-null object from this path.
	 */
	private BaseResponse executeRequest(URL url, Object objectRequest, final String method) {
		BaseResponse response = new BaseResponse();

		/**
		 * check if there are wifi or net connections
		 */
		boolean networkUp = checkNetwork(context);

		if (networkUp) {
			response = httpConnection.executeRequest(url, objectRequest, method);
		} else {
			response.setSuccess(false);
			response.setErrorMessage(context.getString(R.string.wifi_connect_failed));
		}

		return response;
	}

	protected BaseResponse executeGetRequest(URL url) {
		// GET requests carry an empty string as the body object; only POST passes a
		// caller-supplied object.
		return executeRequest(url, "", HttpVerb.GET.getName());
	}

	protected BaseResponse executePostRequest(URL url, Object object) {
		return executeRequest(url, object, HttpVerb.POST.getName());
	}

	/**
	 * getActiveNetworkInfo yields null when there is no default network, so the result is true
	 * only when an active network exists and reports itself connected.
	 */
	public static boolean checkNetwork(Context context) {
		boolean status = false;

		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			status = true;
		}

		return status;
	}

	/**
	 * Returns null when the text is not a valid URL; callers receive that null and pass it on to
	 * the request methods.
	 */
	protected URL buildURL(String url) {
		URL spendUrl = null;
		try {
			spendUrl = new URL(url);
		} catch (MalformedURLException e) {
			Util.mostrarToast((Activity) context, context.getString(R.string.zl_error));
		}
		return spendUrl;
	}

	protected URL buildURL(int resourceID, Object... params) {
		return buildURL(baseURL + context.getString(resourceID, params));
	}
}

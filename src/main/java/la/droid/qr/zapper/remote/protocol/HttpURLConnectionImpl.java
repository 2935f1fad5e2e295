/*
 * Sends one JSON request through HttpURLConnection and turns the reply into a BaseResponse.
 * executeRequest first checks connectivity and returns null when there is no active network, so
 * callers must handle a null result as well as an error response. Otherwise it applies timeouts
 * read from string resources and writes the Gson-serialized model as the body. It then reads the
 * whole reply in the configured encoding and parses it only for status 200 or 201. Failures set
 * the zl_error message, and the finally block closes both streams.
 */
package la.droid.qr.zapper.remote.protocol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import la.droid.qr.R;
import la.droid.qr.zapper.constant.ErrorCode;
import la.droid.qr.zapper.remote.objects.BaseResponse;

/**
 * Clase que implementa la ejecucion de la peticion con HttpURLConnection
 * 
 *
 */
public class HttpURLConnectionImpl implements IHttpConnection {

	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public HttpURLConnectionImpl(Context context) {
		this.context = context;
	}

	@Override
	public BaseResponse executeRequest(URL url, Object model, String httpVerb) {
		
		if (!isNetworkAvailable()) {
			return null;
		}

		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;

		// Both timeouts are string resources parsed as milliseconds; this runs before the try, so
		// a non-numeric resource throws NumberFormatException out of the method.
		int readTimeout = Integer.parseInt(context.getString(R.string.settings_async_request_readtimeout));
		int connectTimeout = Integer.parseInt(context.getString(R.string.settings_async_request_connecttimeout));

		int responseCode = -1;
		BaseResponse actualResponse = new BaseResponse();
		Gson gson = new Gson();

		try {
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(readTimeout /* milliseconds */);
			conn.setConnectTimeout(connectTimeout /* milliseconds */);
			conn.addRequestProperty("Content-Type", "application/json");
			// The verb string is passed straight through; setRequestMethod throws
			// ProtocolException for a name it does not support, which ends in the catch below.
			conn.setRequestMethod(httpVerb);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// getOutputStream connects, and the serialized model is written as the body whatever
			// the verb; getBytes uses the platform default charset.
			os = conn.getOutputStream();
			os.write(gson.toJson(model).getBytes());
			os.flush();

			// getInputStream throws for status 400 and above (FileNotFoundException for 404 or
			// 410), so such replies end in the catch blocks with the generic message instead of
			// reaching the status checks below.
			responseCode = conn.getResponseCode();
			is = conn.getInputStream();
			
			BufferedReader rd = null; 
			StringBuilder responseString = new StringBuilder();  
			String line; 
			String encoding = context.getString(R.string.settings_encoding);
			rd = new BufferedReader(new InputStreamReader(is, encoding)); 
			// Lines are joined without their line breaks, which JSON parsing does not need.
			while ((line = rd.readLine()) != null) {
				responseString.append(line); 
			} 
			rd.close(); 
				
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
				try{ 
					BaseResponse parsedResponse = gson.fromJson(responseString.toString(), BaseResponse.class);
					// Gson returns null for an empty body, so that case is turned into an
					// exception and gets the same message as malformed JSON.
					if (parsedResponse == null) {
						throw new IOException("Expected json response unparsable");
					}
					actualResponse = parsedResponse;
					actualResponse.setString(responseString.toString());
				} catch (Exception e) {
					actualResponse.setErrorMessage(context.getString(R.string.zl_error));
				}
			} else if (responseCode == ErrorCode.HTTP_SERVICE_UNAVAILABLE.getCode()) {
				actualResponse.setErrorMessage(context.getString(R.string.zl_error));
			} else {
				actualResponse.setErrorMessage(context.getString(R.string.zl_error));
			} 
		} catch (MalformedURLException e) {
			actualResponse.setErrorMessage(context.getString(R.string.zl_error));
		} catch (ProtocolException e) {
			actualResponse.setErrorMessage(context.getString(R.string.zl_error));
		} catch (FileNotFoundException e) {
			actualResponse.setErrorMessage(context.getString(R.string.zl_error));
		} catch (IOException e) {
			actualResponse.setErrorMessage(context.getString(R.string.zl_error));
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// A failed close replaces any earlier message with the exception text.
					actualResponse.setErrorMessage(e.toString());
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					actualResponse.setErrorMessage(e.toString());
				}
			}

		}

		return actualResponse;
	}

	/**
	 * Metodo que verifica si hay conexion
	 * 
	 * @return <code>true</code> si hay conexion, en caso contrario
	 *         <code>false</code>
	 */
	private boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when there is no default network; a network that is
		// still connecting also counts as available.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

}

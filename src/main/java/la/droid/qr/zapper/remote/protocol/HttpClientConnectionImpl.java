/*
 * Sends one JSON request through Apache HttpClient and turns the reply into a BaseResponse.
 * executeRequest builds a GET, POST or PUT from the verb name and serializes the model with Gson
 * as the body of POST and PUT. It sends the request with a JSON content type. A 200 or 201 reply
 * is read in the encoding named in the settings resource and parsed into BaseResponse, which keeps
 * the raw text too. For the other statuses and for the caught checked exceptions, the method
 * returns a fresh BaseResponse carrying the zl_error message instead of throwing.
 */
package la.droid.qr.zapper.remote.protocol;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

import la.droid.qr.R;
import la.droid.qr.zapper.constant.ErrorCode;
import la.droid.qr.zapper.constant.HttpVerb;
import la.droid.qr.zapper.remote.objects.BaseResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Clase que ejecuta la peticion con HttpClient
 * 
 *
 */
public class HttpClientConnectionImpl implements IHttpConnection {

	/**
	 * Used to read string resources: the reply encoding and the error message.
	 */
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public HttpClientConnectionImpl(Context context) {
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see la.droid.qr.zapper.remote.protocol.IHttpConnection#executeRequest(java.net
	 * .URL, java.lang.Object, java.lang.String)
	 */
	@Override
	public BaseResponse executeRequest(URL url, Object model, String httpVerb) {
		BaseResponse actualResponse = new BaseResponse();
		try {
			HttpClient httpclient = new DefaultHttpClient();
			Gson gson = new Gson();
			HttpRequestBase httpRequest = null;
			// GET carries no body; the model goes into a request entity only for POST and PUT.
			if (HttpVerb.valueOf(httpVerb) == HttpVerb.GET) {
				httpRequest = new HttpGet();
			} else if (HttpVerb.valueOf(httpVerb) == HttpVerb.POST) {
				HttpPost post = new HttpPost();
				post.setEntity(new StringEntity(new Gson().toJson(model)));
				httpRequest = post;
			} else if (HttpVerb.valueOf(httpVerb) == HttpVerb.PUT) {
				HttpPut post = new HttpPut();
				post.setEntity(new StringEntity(new Gson().toJson(model)));
				httpRequest = post;
			}

			new Gson().toJson(model);

			httpRequest.setURI(url.toURI());
			httpRequest.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httpRequest);
			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
				BufferedReader rd = null;
				StringBuilder responseString = new StringBuilder();
				String line;
				String encoding = context.getString(R.string.settings_encoding);
				// Lines are joined without their line breaks, which is harmless for JSON since
				// whitespace between tokens is ignored.
				rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), encoding));
				while ((line = rd.readLine()) != null) {
					responseString.append(line);
				}
				try {
					BaseResponse parsedResponse = gson.fromJson(responseString.toString(), BaseResponse.class);
					// Gson returns null for empty input, e.g. a 200 with no body, so that case is
					// turned into an exception and ends with the same error message as malformed
					// JSON.
					if (parsedResponse == null) {
						throw new IOException("Expected json response unparsable");
					}
					actualResponse = parsedResponse;
					// Keeps the unparsed JSON text on the response as well as the fields Gson
					// filled.
					actualResponse.setString(responseString.toString());
				} catch (Exception e) {
					actualResponse.setErrorMessage(context.getString(R.string.zl_error));
				}

			} else if (response.getStatusLine().getStatusCode() == ErrorCode.HTTP_SERVICE_UNAVAILABLE.getCode()) {
				actualResponse.setErrorMessage(context.getString(R.string.zl_error));
			} else {
				actualResponse.setErrorMessage(context.getString(R.string.zl_error));
			}
			httpclient.getConnectionManager().shutdown();

		} catch (URISyntaxException e) {
			actualResponse.setErrorMessage(context.getString(R.string.zl_error));
		} catch (UnsupportedEncodingException e) {
			actualResponse.setErrorMessage(context.getString(R.string.zl_error));
		} catch (ClientProtocolException e) {
			actualResponse.setErrorMessage(context.getString(R.string.zl_error));
		} catch (IOException e) {
			actualResponse.setErrorMessage(context.getString(R.string.zl_error));
		}
		return actualResponse;
	}

}

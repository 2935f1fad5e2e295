/*
 * Sends HTTP requests and gathers their replies: postMultipart uploads files and form fields as
 * multipart/form-data, request and its wrapper postJson exchange JSON bodies, and fetch reads a
 * URL with GET into an HttpResponse. Only postMultipart passes its URL through serverUrl, which
 * swaps known default hosts for addresses set in the default shared preferences. The request
 * methods catch their own errors, log them and return what they had built so far, so callers must
 * check for empty text or a null string.
 */
package la.droid.qr.comun;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import la.droid.qr.QrDroidApplication;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HttpUtil {

	/**
	 * The code's servers, or the ones the settings pref_code_server, pref_image_server,
	 * pref_message_server, pref_scanner_server and pref_tracking_server (also the remove-ads code
	 * and referral statistics hosts) name in their place.
	 */
	public static String serverUrl(String url) {
		// Without an application instance there are no preferences to read, so the URL is returned
		// unchanged.
		QrDroidApplication app = QrDroidApplication.getInstance();
		if (app == null) {
			return url;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Each row pairs a preference key with the default host it replaces; pref_tracking_server
		// appears four times, so one setting redirects all four tracking hosts.
		String[][] servers = {{"pref_code_server", "https://ssl.codesync.example"},
				{"pref_image_server", "https://ssl.barcode-host.example"}, {"pref_message_server", "https://ssl.vendor.example"},
				{"pref_scanner_server", "https://ssl.scanner-app.example"}, {"pref_tracking_server", "http://tracking.example"},
				{"pref_tracking_server", "http://sessions.example"}, {"pref_tracking_server", "http://api.example"},
				{"pref_tracking_server", "http://stats.example"}};
		for (String[] server : servers) {
			String address = prefs.getString(server[0], null);
			if (address != null && address.length() > 0) {
				url = url.replace(server[1], address);
			}
		}
		return url;
	}
	/**
	 * Hace un HTTP POST multipart
	 * 
	 * @param urlString
	 * @param fields
	 * @param files
	 * @return
	 */
	public static HttpResponse postMultipart(String urlString,
			Hashtable<String, String> fields, ArrayList<File> files) {
		// Returned even when the request fails; text then stays empty and the tables hold only
		// what was filled before the error.
		HttpResponse response = new HttpResponse();
		DataOutputStream dos;
		int bytesRead, bytesAvailable, bufferSize;
		final String LINE_END = "\r\n";
		final String DOS = "--";
		// The same boundary goes in the Content-Type header and before every part, so the two must
		// stay identical.
		final String BOUNDARY = "*****************************************";
		try {
			URL url = new URL(serverUrl(urlString));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + BOUNDARY);
			dos = new DataOutputStream(conn.getOutputStream());
			// A null file list sends only the fields.
			if (files != null) {
				for (int i = 0; i < files.size(); i++) {
					FileInputStream fileInputStream = new FileInputStream(
							files.get(i));
					// Every file and every field is written as its own part; one closing boundary
					// ends the body after the last part.
					dos.writeBytes(DOS + BOUNDARY + LINE_END);
					// Parts are named file_0, file_1 and so on by list position, and the filename
					// carries the file's path as given.
					dos.writeBytes("Content-Disposition: form-data; name=\"file_"
							+ i
							+ "\";filename=\""
							+ files.get(i).getPath()
							+ "\""
							+ LINE_END + LINE_END);
					// The file is copied in chunks of at most 4096 bytes sized by available(), and
					// the loop ends when a read returns zero or less. Example: a 10000-byte file
					// goes out as 4096, 4096 and 1808 bytes, then available() gives 0, the 0-byte
					// read returns 0 and the loop stops.
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, 4096);
					byte[] buffer = new byte[bufferSize];
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					while (bytesRead > 0) {
						dos.write(buffer, 0, bufferSize);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, 4096);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					dos.writeBytes(LINE_END);
					fileInputStream.close();
				}
			}
			Enumeration<String> keys = fields.keys();
			while (keys.hasMoreElements()) {
				final String key = keys.nextElement().toString();
				final String val = fields.get(key);
				// Each field is its own part, and its value follows the blank line with no content
				// type.
				dos.writeBytes(DOS + BOUNDARY + LINE_END);
				dos.writeBytes("Content-Disposition: form-data;" + "name=\""
						+ key + "\"" + LINE_END + LINE_END + val);
				dos.writeBytes(LINE_END);
			}
			// The closing delimiter is the boundary with -- on both sides, written once after all
			// parts.
			dos.writeBytes(DOS + BOUNDARY + DOS + LINE_END);
			dos.flush();
			// Reading the input stream sends the request and waits for the reply; every line, the
			// last included, is stored with a trailing CRLF.
			String str = "";
			BufferedReader breader = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			while ((str = breader.readLine()) != null) {
				response.text += str + "\r\n";
			}
			// Header values are stored in List.toString form, for example [text/html], and the
			// status line, whose key is null, is skipped.
			Map<String, List<String>> headers = conn.getHeaderFields();
			Iterator<Entry<String, List<String>>> iter = headers.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<String>> mEntry = iter.next();
				if (mEntry != null && mEntry.getKey() != null
						&& mEntry.getValue() != null) {
					response.headers.put(mEntry.getKey(), mEntry.getValue()
							.toString());
					// Only a key spelled exactly set-cookie in lower case is copied, and cookies
					// keeps it under that same key, so it holds at most one entry.
					if (mEntry.getKey().equals("set-cookie")) {
						response.cookies.put(mEntry.getKey(), mEntry
								.getValue().toString());
					}
				}
			}
			dos.close();
			breader.close();
		} catch (MalformedURLException ex) {
			Util.logException("HttpRequest", "Malformed", ex);
		} catch (IOException ioe) {
			Util.logException("HttpRequest", "IO", ioe);
		} catch (Exception e) {
			Util.logException("HttpRequest", "Err", e);
		}
		// The logged URL is the one passed in, before serverUrl rewrote it.
		Util.log("HttpRequest", "[Post] " + urlString);
		Util.log("HttpRequest", "Resp: " + response.text);
		return response;
	}
	/**
	 * Hace un HttpPost y obtiene la respuesta en JSON
	 * 
	 * @param url
	 * @param headers
	 * @param body
	 * @return
	 */
	public static String postJson(String url,
			Hashtable<String, String> headers, String body) {
		// Sends a POST with a 5000 ms connect and read timeout and returns request's result, so
		// the answer is null, not empty, on errors or on any status but 200 or 201.
		String json = "";
		int timeout = 5000;
		String method = "POST";
		json = request(url, body, timeout, method, headers);
		return json;
	}
	/**
	 * Realiza un request
	 * 
	 * @param method
	 *            Http method (GET, POST, PUT, DELETE)
	 * @param url
	 *            The web service to call
	 * @param content
	 *            The message content
	 * @param timeout
	 *            The connection timeout
	 * @return The content of the response from the web service, or null if
	 *         the request failed or the status was not 200/201
	 */
	public static String request(String url, String content, int timeout,
			String method, Hashtable<String, String> headers) {
		HttpURLConnection conn = null;
		String json = null;
		try {
			// The URL is used as given, without serverUrl.
			URL jsonUrl = new URL(url);
			conn = (HttpURLConnection) jsonUrl.openConnection();
			conn.setRequestMethod(method);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			// Custom headers are set after the JSON defaults, so a Content-Type or Accept entry in
			// the table replaces them.
			if (headers != null && headers.size() > 0) {
				Set<String> setKeys = headers.keySet();
				Iterator<String> itKeys = setKeys.iterator();
				String key;
				while (itKeys.hasNext()) {
					key = itKeys.next();
					conn.setRequestProperty(key, headers.get(key));
				}
			}
			conn.setAllowUserInteraction(false);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// A null content sends no body; otherwise the body is written as UTF-8 before the
			// response code is asked for.
			if (content != null) {
				conn.setRequestProperty("Content-length",
						"" + content.getBytes().length);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				OutputStream out = conn.getOutputStream();
				out.write(content.getBytes("UTF-8"));
				out.close();
			}
			conn.connect();
			int respuesta = conn.getResponseCode();
			Log.i("HTTP Client", "HTTP status code : " + respuesta);
			switch (respuesta) {
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED:
				// Lines are joined with \n, so a non-empty result always ends in a newline.
				BufferedReader br = new BufferedReader(new InputStreamReader(
						(conn.getInputStream())));
				String output;
				StringBuilder sb = new StringBuilder();
				while ((output = br.readLine()) != null) {
					sb.append(output + "\n");
				}
				br.close();
				Log.i("HTTP Client", "Received String : " + sb.toString());
				json = sb.toString();
				break;
			default:
				// any other status code yields null
				break;
			}
		} catch (MalformedURLException e) {
			Log.e("HTTP Client", "Error in http connection" + e.toString());
		} catch (IOException e) {
			Log.e("HTTP Client", "Error in http connection" + e.toString());
		} catch (Exception e) {
			Log.e("HTTP Client", "Error in http connection" + e.toString());
		} finally {
			// The connection is closed on every path, failures included.
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ex) {
					Log.e("HTTP Client",
							"Error in http connection" + ex.toString());
				}
			}
		}
		return json;
	}
	/**
	 * Holds one reply: text is the body, headers maps each header name to its values in
	 * List.toString form, and cookies holds the set-cookie entry when present.
	 */
	public static class HttpResponse {
		public String text = "";
		public Hashtable<String, String> cookies = new Hashtable<String, String>();
		public Hashtable<String, String> headers;
		/**
		 * The caller's table is kept as is, so fetch writes the response headers into that same
		 * table.
		 */
		public HttpResponse(Hashtable<String, String> headers) {
			this.headers = headers;
		}
		public HttpResponse() {
			this.headers = new Hashtable<String, String>();
		}
	}
	/**
	 * Hace un download string con cabezeras
	 * 
	 * @param url
	 * @param headers2
	 * @return
	 */
	public static HttpResponse fetch(String url, Hashtable<String, String> headers2) {
		// headers2 is never sent with the request; it only seeds the table the response headers
		// are added to.
		HttpResponse resp2;
		if (headers2 == null)
			resp2 = new HttpResponse();
		else
			resp2 = new HttpResponse(headers2);
		StringBuffer content = new StringBuffer();
		try {
			URL url2 = new URL(url);
			URLConnection conn = url2.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String inputLine;
			// Lines are appended with no separator, so the body's line breaks are lost.
			while ((inputLine = in.readLine()) != null) {
				content.append(inputLine);
			}
			resp2.text = content.toString();
			Map<String, List<String>> headers = conn.getHeaderFields();
			Iterator<Entry<String, List<String>>> iter = headers.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<String>> mEntry = iter.next();
				Log.w("HEADER_KEY", "" + mEntry.getKey());
				// the status line is reported under a null key
				if (mEntry.getKey() == null || mEntry.getValue() == null) {
					continue;
				}
				resp2.headers.put(mEntry.getKey(), mEntry.getValue().toString());
				if (mEntry.getKey().equals("set-cookie")) {
					resp2.cookies.put(mEntry.getKey(), mEntry.getValue()
							.toString());
				}
			}
		} catch (Exception e) {
			// On any error the response keeps what was read so far, possibly empty text.
			Log.e("HttpRequest", e.toString());
		}
		return resp2;
	}
}

package com.zenlaro.bigdata;

import android.content.Context;

import com.google.gson.Gson;
import com.zenlaro.bigdata.constant.BigDataConstants;
import com.zenlaro.bigdata.io.HttpClient;
import com.zenlaro.bigdata.io.SendTask;
import com.zenlaro.bigdata.io.object.DataItem;
import com.zenlaro.bigdata.io.object.Keyword;
import com.zenlaro.bigdata.util.BigDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BigDataClient {

	private Gson gson;
	private Context context;
	private String url;
	private String endpointName;
	private String username;
	private String password;
	private boolean compress;
	private boolean disabled;

	private HttpClient storage;

	/**
	 * Construct a BigDataClient
	 * 
	 * @param context
	 *            A valid Context.
	 * @param endpointName
	 *            The endpoint name you want to connect to.
	 * @param url
	 *            Url to connect to.
	 * @param password
	 *            (Optional) BigData password.
	 * @param compress
	 *            Should we compress data following GZip.
	 * @param disabled
	 *            Just skip data sending.
	 */
	public BigDataClient(Context context, String endpointName, String url,
			String password, boolean compress,
			boolean disabled) {
		this.context = context;
		gson = new Gson();

		this.url = url;
		this.endpointName = endpointName;
		this.password = password;
		this.compress = compress;
		this.disabled = disabled;

		// Configuration is loaded once per process; later clients reuse the static values.
		BigDataUtil.loadConfig(context);

		storage = new HttpClient(context);
	}

	/**
	 * Construct a BigDataClient
	 * 
	 * @param context
	 *            A valid Context.
	 * @param endpointName
	 *            The endpoint name you want to connect to.
	 * @param disabled
	 *            Just skip data sending.
	 */
	public BigDataClient(Context context, String endpointName, boolean disabled) {
		// Passes null url and password and enables compression.
		this(context, endpointName, null, null, true, disabled);
	}

	/**
	 * Send data to the endpoint.
	 * 
	 * @param context
	 *            A valid Context.
	 * @param item
	 *            DataItem to be sent.
	 * @param type
	 *            Type of log (CREATE, SCAN, etc.). It will be used to create
	 *            the SentTo() object.
	 */
	public void send(Context context, DataItem item, BigDataType type) {
		// A disabled client drops data silently, before logging or creating a task.
		if (disabled) {
			return;
		}
		BigDataUtil.log("BigData",
				"send " + type.toString() + "/" + item.getId());
		// Sending runs asynchronously; a failure does not reach the caller.
		BigDataUtil.executeTask(new SendTask(context, type, gson, storage,
				item, url, endpointName, username, password, compress));
	}

	/**
	 * Find Keywords in the specified string
	 * @param data Text to search in
	 * @return Keywords found, if any
	 */
	public List<Keyword> findKeywords(String data) {
		List<Keyword> keywords = new ArrayList<Keyword>();
		// Returns an empty list, never null, for empty input or when keywords are not loaded.
		if (data == null || data.length() == 0 || BigDataConstants.keywords == null) {
			return keywords;
		}
		// Only the input is lowercased, so configured keywords must already be lowercase to match.
		String dataLower = data.toLowerCase(Locale.getDefault());
		for (String key : BigDataConstants.keywords) {
			if (dataLower.contains(key)) {
				keywords.add(new Keyword(key));
			}
		}
		return keywords;
	}

}

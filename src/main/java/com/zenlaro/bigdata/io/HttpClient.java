/*
 * Sends a JSON body over HTTPS with optional Basic authentication and turns the reply into a
 * Response. post forwards to the static execute with the POST verb. execute sets headers, writes
 * any body, checks the status, reads the whole reply and decodes it with Gson, then decodes the
 * result field again into a Result array. A status other than 200, 201 or 400, or a failure while
 * parsing, returns null. An exception while connecting, writing or reading returns the unfilled
 * Response created at the start.
 */
package com.zenlaro.bigdata.io;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.zenlaro.bigdata.constant.HttpVerb;
import com.zenlaro.bigdata.io.object.Response;
import com.zenlaro.bigdata.io.object.Result;
import com.zenlaro.bigdata.util.BigDataUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

public  class HttpClient {

    /**
     * Create an API Http Client
     */
    public HttpClient(Context context) {
        // The instance holds no fields; building it only loads the configuration, while execute
        // itself never loads it.
        BigDataUtil.loadConfig(context);
    }


    public  Response post(URL url, String data, String user, String pass) {
        Response res = execute(url, data, HttpVerb.POST.getValue(), user, pass);
        return res;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static Response execute(URL api, String data, String verb, String account, String password) {
        Response res = new Response();
        HttpsURLConnection urlConnection;
        try {
            // The cast requires an HTTPS URL; any other connection type throws here and ends in
            // the outer catch.
            urlConnection = (HttpsURLConnection) api.openConnection();

            urlConnection.setRequestMethod(verb);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("charset", "application/json");

            // The Authorization header is added when both credentials are given.
            if (account != null && password != null) {

                // Credentials are joined as account:password, UTF-8 encoded and Base64 encoded
                // without line breaks, as the Basic scheme expects.
                byte[] userBytes = (account + ":" + password).getBytes(Charset.forName("UTF-8"));
                String base64Account = Base64.encodeToString(userBytes, Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", "Basic " + base64Account);
            }

            // Null or whitespace-only data sends no body and leaves output disabled.
            if (data != null && data.trim().length() > 0) {

                // Content-length is the UTF-8 byte count of the body written below.
                byte[] body = data.getBytes("UTF-8");
                urlConnection.setRequestProperty("Content-length", body.length + "");
                urlConnection.setDoInput(true);
                // HttpURLConnection refuses getOutputStream unless output was enabled first.
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                // Obtaining the output stream starts the request, so every header must already be
                // set at this point.
                OutputStream os = urlConnection.getOutputStream();

                os.write(body);
                os.close();
            }

            // Has no further effect when writing the body already opened the connection.
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            Log.i("executeRequest", "HTTP status code : " + responseCode);

            // Only 200, 201 and 400 continue to reading the reply; any other status returns null
            // without touching the body.
            switch (responseCode) {

                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    break;
                default:
                    return null;
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the reply is concatenated line by line into one
            // string.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }


            bufferedReader.close();
            Log.i("HTTP Client", "Received String : " + sb.toString());
            String e = null;
            Response parsed;

            try {
                e = sb.toString();
                BigDataUtil.log("executeRequest", e);

                Gson gson = new Gson();
                parsed = gson.fromJson(e, Response.class);

                // Gson returns null for an empty reply; that case is turned into an exception,
                // which the catch below converts to null.
                if (parsed == null) {
                    throw new IOException("Expected json response unparsable\n" + res.getResult());
                }

                // The raw reply text is kept in the error field, and the result string is parsed a
                // second time as an array of Result.
                parsed.setError(e);
                parsed.setResults(gson.fromJson(parsed.getResult(), Result[].class));
                return parsed;

            } catch (Exception exc) {
                BigDataUtil.logError("HttpClient", "Exception occurred while trying to read response.", exc);
                return null;
            }

        } catch (Exception exc) {
            BigDataUtil.logError("IOClient", "getURL", exc);
        }
        // Reached only through the outer catch, returning the Response that was never filled.
        return res;
    }

}

/*
 * Sends one HTTP request to the configured server on a new thread and hands the outcome to an
 * optional callback on the activity's UI thread. The URL is the server URL plus the path; GET
 * carries the payload as query parameters, POST as a JSON body, and a stored access token is sent
 * as a bearer header. A 2xx reply is parsed as a JSON object for onSuccess; any other status
 * becomes onFailure with that code and the reply text.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.net.Uri;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.config.Capabilities;
import com.obtarel.west.lcd.sdk.internal.config.Credentials;
import com.obtarel.west.lcd.sdk.internal.data.ErrorInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** Calls the server on a background thread and answers the callback on the UI thread. */
public final class ApiClient {

    public static enum HttpMethod {
        GET, POST,
    }

    public static void request(Activity activity, HttpMethod method, String path,
            JSONObject payload, Map<String, String> headers, SDKWebViewManager.ResponseCallback callback) {
        // Only reorders the arguments for the overload that does the work.
        request(activity, headers, method, path, payload, callback);
    }

    public static void request(Activity activity, Map<String, String> headers, HttpMethod method,
            String path, JSONObject payload, SDKWebViewManager.ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                String body;
                try {
                    String url = Capabilities.getServerUrl() + path;
                    if (method == HttpMethod.GET) {
                        url = appendQuery(Uri.parse(url).buildUpon(), payload).build().toString();
                    }
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method.name());
                    // Caller headers are set after Authorization, so one with the same name
                    // replaces it.
                    if (Credentials.getAccessToken() != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + Credentials.getAccessToken());
                    }
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    if (method == HttpMethod.POST) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        final OutputStream out = connection.getOutputStream();
                        out.write(payload.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    status = connection.getResponseCode();
                    // Statuses of 400 and up have their body on the error stream; a null stream
                    // reads as empty text.
                    final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                } catch (IOException e) {
                    // A network failure is reported as status -1 with the exception text as
                    // message.
                    status = -1;
                    body = e.toString();
                }
                if (callback != null) {
                    // Copied into final locals, since status and body are assigned in try and
                    // catch and can't be captured by the inner Runnable.
                    final int code = status;
                    final String text = body;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Integer division keeps 200 to 299 as success; -1 gives 0 and 404
                                // gives 4, so both go to onFailure.
                                if (code / 100 == 2) {
                                    callback.onSuccess(new JSONObject(text));
                                } else {
                                    callback.onFailure(new ErrorInfo(LCDError.ErrorType.LCD_ERROR, code, text));
                                }
                            } catch (JSONException e) {
                                // A success body that isn't one JSON object, including empty text,
                                // fails with code 500.
                                callback.onFailure(new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Adds each top-level key as a query parameter with its value as text, e.g. {"a":1} appends
     * a=1; a null payload leaves the builder as it is. SDKWebViewManager reuses it for its page
     * URLs.
     */
    static Uri.Builder appendQuery(Uri.Builder builder, JSONObject payload) {
        if (payload != null) {
            for (Iterator<String> keys = payload.keys(); keys.hasNext();) {
                final String key = keys.next();
                builder.appendQueryParameter(key, payload.optString(key));
            }
        }
        return builder;
    }
}

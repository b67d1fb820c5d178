/*
 * Posts one object as a JSON body to a URL on a background thread and parses a 2xx reply into the
 * requested class. The outcome goes to the callback from inside doInBackground, which runs on the
 * worker thread, not the UI thread. onResponse gets the status code and a result that is null for
 * non-2xx replies. onFailure gets any exception, including the one thrown for a null body.
 */
package com.qualetra.sdk.restclient;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * K is the type of the request body, T the type the response body is parsed into.
 */
public class HttpPostAsyncTask<K, T> extends AsyncTask<String, Void, T> {
    private static final String LOG_TAG = "HttpPostAsyncTask";

    private K postBody = null;
    private HttpPostCallback<T> callback = null;
    private Class<T> responseClass;

    /**
     * One Gson instance is shared by every task of this class.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public HttpPostAsyncTask(K body, HttpPostCallback<T> callback, Class<T> responseClass) {
        this.postBody = body;
        this.callback = callback;
        this.responseClass = responseClass;
    }

    @Override
    protected T doInBackground(String... params) {
        T result = null;
        try {
            // Only the first execute argument is used as the URL.
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");

            if (postBody != null) {
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(GSON.toJson(postBody));
                wr.flush();
                wr.close();
            } else {
                Log.w(LOG_TAG, "Cannot send empty post body");
                // This exception is caught below, so the caller learns of a missing body only
                // through onFailure.
                throw new IllegalArgumentException("You need to specify a POST body.");
            }

            int code = conn.getResponseCode();
            // Any status from 200 through 299 counts as success; for example, 204 is still parsed
            // and 404 is only logged.
            if (code >= 200 && code < 300) {
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                result = GSON.fromJson(convertInputStreamToString(in), responseClass);
                in.close();
            } else {
                Log.w(LOG_TAG, String.format("Error while requesting %s", url));
            }

            conn.disconnect();
            // Reached for success and error statuses alike, after the connection is closed.
            this.callback.onResponse(code, result);
        } catch (Exception e) {
            Log.w("IncubationPlugin", "ERROR! " + e);
            // Covers bad URLs, I/O errors, JSON parse errors and the missing-body case.
            this.callback.onFailure(e);
        }

        return result;
    }

    private String convertInputStreamToString(BufferedInputStream stream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The stream is buffered, so reading one byte at a time does not cost one system call per
        // byte.
        int oneByte = stream.read();

        while (oneByte != -1) {
            result.write((byte) oneByte);
            oneByte = stream.read();
        }

        // Decoding only after all bytes are collected keeps multi-byte UTF-8 characters from being
        // split.
        return result.toString("UTF-8");
    }
}

/*
 * Reads a whole UTF-8 stream into one string inside the constructor, then hands that text out
 * as-is or converted to an object with Gson. Read and close errors are logged, not thrown, so the
 * reader keeps whatever text was read before the failure.
 */
package com.qualetra.sdk.json;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * JSONReader is a custom JSON resource reader.
 *
 */
public class JSONReader {

    private static final String LOG_TAG = JSONReader.class.getSimpleName();

    private String jsonString;

    public JSONReader(InputStream resourceStream) {
        Writer writer = new StringWriter();

        try {
            try {
                // readLine strips line terminators, so the lines are joined with no separator; a
                // stream of "{", "\"a\":1" and "}" on three lines becomes {"a":1}.
                BufferedReader reader = new BufferedReader(new InputStreamReader(resourceStream, "UTF-8"));
                String line = reader.readLine();
                while(line != null) {
                    writer.write(line);
                    line = reader.readLine();
                }
            } catch(Exception e) {
                Log.e(LOG_TAG, "Unhandled exception while using JSONResourceReader", e);
            } finally {
                // Closing in finally releases the stream even after a read error; an exception
                // from close itself is caught by the outer handler.
                resourceStream.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unhandled exception while using JSONResourceReader", e);
        }

        // An empty stream, or one that fails before its first line, leaves jsonString as "".
        jsonString = writer.toString();
    }

    public String getJsonString() {
        return jsonString;
    }

    public <T> T constructUsingGson(Class<T> classType) {
        // A new Gson instance is built on every call; nothing is cached between calls.
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonString, classType);
    }
}

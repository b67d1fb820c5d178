package com.qualetra.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * One plugin's cache: values set are kept as they are for this run and saved as JSON in the
 * plugin's SharedPreferences, from which a later run reads them back as the class asked for.
 */
public class FlareSDKStorage {

    private static final Gson GSON = new Gson();

    private final SharedPreferences preferences;
    private final Map<String, Object> cache = new HashMap<>();

    public FlareSDKStorage(Application application, String pluginName) {
        this.preferences = application.getSharedPreferences("FlareSDK." + pluginName, Context.MODE_PRIVATE);
    }

    public synchronized Object getCacheObjectForKey(String key, Class<?> type) {
        if (!cache.containsKey(key)) {
            String json = preferences.getString(key, null);
            if (json == null) {
                return null;
            }
            cache.put(key, GSON.fromJson(json, type));
        }
        return cache.get(key);
    }

    public synchronized void setCacheObjectForKey(String key, Object value) {
        cache.put(key, value);
        preferences.edit().putString(key, GSON.toJson(value)).apply();
    }
}

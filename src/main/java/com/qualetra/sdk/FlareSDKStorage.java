package com.qualetra.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One plugin's cache: values set are kept as they are for this run and saved as JSON in the
 * plugin's SharedPreferences, from which a later run reads them back as the class asked for. A
 * list keeps the class of its elements beside its JSON, so that they come back as that class.
 */
public class FlareSDKStorage {

    private static final Gson GSON = new Gson();
    private static final String ELEMENT_CLASS = ".elementClass";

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
            Type stored = type;
            String elementClass = preferences.getString(key + ELEMENT_CLASS, null);
            if (elementClass != null && type.isAssignableFrom(List.class)) {
                try {
                    stored = TypeToken.getParameterized(List.class, Class.forName(elementClass)).getType();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            cache.put(key, GSON.fromJson(json, stored));
        }
        return cache.get(key);
    }

    public synchronized void setCacheObjectForKey(String key, Object value) {
        cache.put(key, value);
        SharedPreferences.Editor editor = preferences.edit().putString(key, GSON.toJson(value));
        if (value instanceof List && !((List<?>) value).isEmpty()) {
            editor.putString(key + ELEMENT_CLASS, ((List<?>) value).get(0).getClass().getName());
        } else {
            editor.remove(key + ELEMENT_CLASS);
        }
        editor.apply();
    }
}

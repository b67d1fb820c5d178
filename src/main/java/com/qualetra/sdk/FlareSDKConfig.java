/*
 * Parses the game's JSON config with Gson and keeps only the section of the chosen environment,
 * staging or live. Every getter reads that one section and treats a missing environment, section
 * or key as off, as the default pattern, or as null, so callers never see a missing-key exception.
 */
package com.qualetra.sdk;

import android.app.Application;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The game's config (assets FlareSDK/flaresdk.json): one section per environment, "staging" and
 * "live", each with "debug", an optional "userAttributesPattern" and a "plugins" section keyed by
 * plugin name. Whole numbers are read as Long.
 */
public class FlareSDKConfig {

    /**
     * Group 1 is the key and group 2 the value, and either may be empty; for userattr[level]=12 it
     * yields level and 12.
     */
    public static final String DEFAULT_USER_ATTRIBUTES_PATTERN = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";

    private static final String KEY_STAGING = "staging";
    private static final String KEY_LIVE = "live";
    private static final String KEY_PLUGINS = "plugins";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_USER_ATTRIBUTES_PATTERN = "userAttributesPattern";

    private final Map<String, Object> environment;

    public FlareSDKConfig(Application application, String jsonConfig, boolean stagingEnvironment) {
        // LONG_OR_DOUBLE reads 3 as Long 3L and 1.5 as Double 1.5; malformed JSON makes Gson throw
        // JsonSyntaxException here.
        Map<String, Object> config = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .create()
                .fromJson(jsonConfig, new TypeToken<Map<String, Object>>() {}.getType());
        // A JSON null input, or an environment section that isn't an object, leaves environment
        // null, which each getter accepts.
        this.environment = config == null ? null : section(config, stagingEnvironment ? KEY_STAGING : KEY_LIVE);
    }

    public boolean isSettingEnabled(String key) {
        return FlareSDKUtil.isOptionalConfigFlagSet(environment, key);
    }

    public String getUserAttributesPattern() {
        // A value that isn't a string, such as a number, also falls back to the default pattern.
        Object pattern = environment == null ? null : environment.get(KEY_USER_ATTRIBUTES_PATTERN);
        return pattern instanceof String ? (String) pattern : DEFAULT_USER_ATTRIBUTES_PATTERN;
    }

    public boolean isPluginEnabled(String pluginName) {
        return FlareSDKUtil.isOptionalConfigFlagSet(configForPlugin(pluginName), KEY_ENABLED);
    }

    /**
     * @return the plugin's section, or null when the config has none.
     */
    public Map<String, Object> configForPlugin(String pluginName) {
        // Returns null without throwing when the environment is null or the plugins section is
        // missing or not an object.
        return section(section(environment, KEY_PLUGINS), pluginName);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> parent, String key) {
        Object value = parent == null ? null : parent.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}

/*
 * Turns a deep link into user attributes with one regex. initInstance compiles the pattern into
 * one process-wide instance, which getInstance returns and which stays null until the first call.
 * Each extraction decodes the whole link and collects every match into a fresh map.
 */
package com.qualetra.sdk;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds user attributes in deep links: every match of the config's pattern puts its group 1 as
 * key and its group 2 as value.
 */
public class FlareSDKDeeplinkParser {

    private static final String LOG_TAG = "FlareSDKDeeplinkParser";

    private static FlareSDKDeeplinkParser instance;

    private final Pattern pattern;
    private final boolean debugLoggingEnabled;

    private FlareSDKDeeplinkParser(String pattern, boolean debugLoggingEnabled) {
        this.pattern = Pattern.compile(pattern);
        this.debugLoggingEnabled = debugLoggingEnabled;
    }

    /**
     * A later call replaces the instance; an invalid pattern throws PatternSyntaxException.
     */
    public static void initInstance(String pattern, boolean debugLoggingEnabled) {
        instance = new FlareSDKDeeplinkParser(pattern, debugLoggingEnabled);
    }

    public static FlareSDKDeeplinkParser getInstance() {
        return instance;
    }

    public Map<String, Object> extractUserAttributesFromDeeplink(Uri deeplink) {
        Map<String, Object> attributes = new HashMap<>();
        // Decoding first lets percent-encoded brackets such as %5B match the pattern.
        Matcher matcher = pattern.matcher(Uri.decode(deeplink.toString()));
        while (matcher.find()) {
            // The pattern needs at least two groups; a key found twice keeps its last value.
            attributes.put(matcher.group(1), matcher.group(2));
        }
        if (debugLoggingEnabled) {
            Log.d(LOG_TAG, "user attributes in " + deeplink + ": " + attributes);
        }
        return attributes;
    }
}

package com.qualetra.sdk;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlareSDKUtil {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]*)\\}");

    /**
     * True only when config is non-null and holds Boolean true under key.
     */
    public static boolean isOptionalConfigFlagSet(Map<String, Object> config, String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }

    /**
     * Replaces each {key} in pattern with String.valueOf of that payload value. A key the payload
     * lacks, or a null payload, leaves the placeholder as written.
     */
    public static String processEventPattern(String pattern, Map<String, Object> payload) {
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String replacement = payload != null && payload.containsKey(key)
                    ? String.valueOf(payload.get(key))
                    : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}

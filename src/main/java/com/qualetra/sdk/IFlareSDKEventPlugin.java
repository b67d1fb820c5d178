/*
 * Plugin side of event tracking: an event name with its values map.
 */
package com.qualetra.sdk;

import java.util.Map;

public interface IFlareSDKEventPlugin {
    void trackEvent(String eventName, Map<String, Object> eventValues);
}

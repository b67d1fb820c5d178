/*
 * Holds one event's type, session id, app version, params and payload. The constructor is the only
 * way to set them and there are no getters, so only field-based serialization, as Gson does, can
 * read them.
 */
package com.qualetra.sdk.incubationplugin;

import java.util.Map;

/**
 * One event as the gateway's /events takes it.
 */
public class TrackingEvent {
    private String type;
    private String sessionId;
    private String appVersion;
    private Map<String, Object> params;
    private Map<String, Object> payload;

    public TrackingEvent(String type, String sessionId, String appVersion, Map<String, Object> params, Map<String, Object> payload) {
        this.type = type;
        this.sessionId = sessionId;
        this.appVersion = appVersion;
        this.params = params;
        this.payload = payload;
    }
}

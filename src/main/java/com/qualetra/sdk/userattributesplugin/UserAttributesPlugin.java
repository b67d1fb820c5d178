/*
 * Keeps the user attributes found in deep links and conversion data. updateUserAttributes merges
 * each update over the stored map, saves it through the plugin's storage, marks it as new and
 * passes only the update to the listener. getTrackingUserAttributes returns the merged map and
 * clears the mark, and postInitialization replays what a previous run saved. The listener sees
 * only the updates that come after setListener.
 */
package com.qualetra.sdk.userattributesplugin;

import android.app.Application;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Built-in provider of the user attributes that plugins find. The attributes are merged into the
 * plugin's storage, so they outlive a restart, and each update goes on to the listener.
 */
public class UserAttributesPlugin extends FlareSDKPlugin implements IFlareSDKUserAttributesProvider {

    private static final String LOG_TAG = "UserAttributesPlugin";
    private static final String KEY_USER_ATTRIBUTES = "userAttributes";

    private UserAttributesListener listener;
    /**
     * Set by each non-empty update and cleared by getTrackingUserAttributes, so it tells whether
     * anything changed since the last read.
     */
    private boolean newTrackingUserAttributes;
    private boolean debugLoggingEnabled;

    public UserAttributesPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean staging) {
        return true;
    }

    @Override
    public void setDebugLogging(boolean enable) {
        debugLoggingEnabled = enable;
    }

    @Override
    public void setListener(UserAttributesListener listener) {
        this.listener = listener;
    }

    /**
     * Updates without any attribute change nothing.
     */
    @Override
    public synchronized void updateUserAttributes(Map<String, Object> userAttributes) {
        if (userAttributes == null || userAttributes.isEmpty()) {
            return;
        }
        if (debugLoggingEnabled) {
            Log.d(LOG_TAG, "updateUserAttributes: " + userAttributes);
        }
        // Later keys win: stored {tier=gold} plus the update {tier=silver, source=ads} saves
        // {tier=silver, source=ads}.
        Map<String, Object> merged = getStoredUserAttributes();
        merged.putAll(userAttributes);
        storage.setCacheObjectForKey(KEY_USER_ATTRIBUTES, merged);
        newTrackingUserAttributes = true;
        if (listener != null) {
            // The listener gets only this update, not the merged map.
            listener.callback(userAttributes);
        }
    }

    /**
     * Hands the attributes stored by earlier runs to the listener.
     */
    public void postInitialization() {
        Map<String, Object> stored = getStoredUserAttributes();
        // Sends nothing when there is no listener or nothing is stored.
        if (listener != null && !stored.isEmpty()) {
            listener.callback(stored);
        }
    }

    public synchronized boolean hasNewTrackingUserAttributes() {
        return newTrackingUserAttributes;
    }

    public synchronized Map<String, Object> getTrackingUserAttributes() {
        newTrackingUserAttributes = false;
        return getStoredUserAttributes();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getStoredUserAttributes() {
        Map<String, Object> stored = (Map<String, Object>) storage.getCacheObjectForKey(KEY_USER_ATTRIBUTES, Map.class);
        // Returns a copy, so a caller's changes don't alter the cached map. After a restart the
        // map is read back from its JSON by a default Gson, so numbers come back as Double.
        return stored == null ? new HashMap<String, Object>() : new HashMap<>(stored);
    }
}

package com.qualetra.sdk;

import java.util.Map;

/**
 * Collects the user attributes that plugins find in deep links and conversion data.
 */
public interface IFlareSDKUserAttributesProvider {
    void updateUserAttributes(Map<String, Object> userAttributes);

    void setListener(UserAttributesListener listener);

    interface UserAttributesListener {
        void callback(Map<String, Object> attributes);
    }
}

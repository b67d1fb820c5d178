package com.qualetra.sdk;

/**
 * Takes the platform user that a plugin obtained; FlareSDK hands itself to plugins as this.
 */
public interface IFlareSDKPlatformUserConsumer {
    void setPlatformUser(String platformUserId, String password);
}

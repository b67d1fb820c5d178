package com.qualetra.sdk;

/**
 * A plugin that turns the game's own user id into a platform user.
 */
public interface IFlareSDKPlatformUserIdProviderPlugin {
    void setGameUserId(String gameUserId);
}

package com.qualetra.sdk;

/**
 * Marks a game activity whose launch link FlareSDK reads for user attributes.
 */
public interface FlareSDKDeeplinkProxy {
}

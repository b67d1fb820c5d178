package com.qualetra.sdk;

/**
 * What getDebugInformation shows: the platform user and the advertising id.
 */
public class FlareSDKDebug {
    public String platformUserId;
    public String deviceId;
}

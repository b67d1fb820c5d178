/*
 * Game-facing SDK calls: setting users, tracking events, levels, tutorials and purchases,
 * validating receipts and reading debug details; setPlatformUser comes from
 * IFlareSDKPlatformUserConsumer.
 */
package com.qualetra.sdk;

import java.util.Map;

/**
 * The calls a game makes on the SDK that FlareSDKApplication built.
 */
public interface IFlareSDK extends IFlareSDKPlatformUserConsumer {
    void setGameUserId(String gameUserId);

    void trackEvent(String name, Map<String, Object> payload);

    /**
     * The tests pass the payload as JSON object text, such as {"a":1}.
     */
    void trackEvent(String name, String payload);

    void trackEvent(String name);

    void trackPlayerLevel(int level);

    void trackTutorialStep(String tutorialId);

    void trackTutorialCompleted();

    void trackPurchase(double price, String transactionId, String currency, int quantity);

    void validateReceipt(String receipt, String productId, String transactionId, String currency);

    String sdkVersion();

    FlareSDKDebug getDebugInformation();
}

/*
 * Plugin side of purchase tracking: revenue, currency, content id and quantity.
 */
package com.qualetra.sdk;

public interface IFlareSDKPurchasePlugin {
    void trackPurchase(double revenue, String currencyCode, String contentId, int quantity);
}

/*
 * Incubation-mode variant of the SDK: it forwards the game user id to plugins that provide
 * platform user ids, forwards receipts to receipt-validation plugins, and turns purchase tracking
 * off. Plugin loading, event tracking and lifecycle forwarding are all inherited unchanged from
 * FlareSDK.
 */
package com.qualetra.sdk;

import android.app.Application;
import android.util.Log;

public class FlareIncubationSDK extends FlareSDK implements IFlareSDK {
    private static final String LOG_TAG = "FlareIncubationSDK";

    FlareIncubationSDK(Application application, String sdkConfig) {
        super(application, sdkConfig);
    }

    @Override
    public void setGameUserId(String gameUserId) {
        if (debugLoggingEnabled) {
            Log.d(LOG_TAG, "setGameUserId: " + gameUserId);
        }
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (plugin instanceof IFlareSDKPlatformUserIdProviderPlugin) {
                IFlareSDKPlatformUserIdProviderPlugin provider = (IFlareSDKPlatformUserIdProviderPlugin)plugin;
                provider.setGameUserId(gameUserId);
            }
        }
    }

    @Override
    public void validateReceipt(String receipt, String productId, String transactionId, String currency) {
        if (debugLoggingEnabled) {
            Log.d(LOG_TAG, "validateReceipt: " + receipt + " " + productId + " " + transactionId + " " + currency);
        }
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (plugin instanceof IFlareSDKReceiptValidationPlugin) {
                IFlareSDKReceiptValidationPlugin receiptValidator = (IFlareSDKReceiptValidationPlugin)plugin;
                // The plugin takes the same four values in a different order (productId, currency,
                // receipt, transactionId), so keep this mapping in step if either signature
                // changes.
                receiptValidator.validateReceipt(productId, currency, receipt, transactionId);
            }
        }
    }

    /**
     * Because this override does nothing, no IFlareSDKPurchasePlugin is ever called in this mode,
     * whatever the per-plugin purchaseTrackingEnabled flag says.
     */
    @Override
    public void trackPurchase(double price, String transactionId, String currency, int quantity) {
        // don't track anything in incubation mode
    }
}

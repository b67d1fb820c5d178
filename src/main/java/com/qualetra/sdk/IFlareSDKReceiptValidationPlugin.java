/*
 * Plugin side of receipt validation: product, ISO currency, receipt and signature.
 */
package com.qualetra.sdk;

public interface IFlareSDKReceiptValidationPlugin {
    void validateReceipt(String productId, String isoCurrencyCode, String receipt, String signature);
}

/*
 * Immutable value holding one purchase's product id, currency code, receipt and signature, which
 * the plugin keeps in a stored list until platform authentication finishes and then replays for
 * validation. Equality and hash both use all four fields and tolerate nulls.
 */
package com.qualetra.sdk.incubationplugin;

public class CachedReceipt {
    private final String productId;
    private final String isoCurrencyCode;
    private final String receipt;
    private final String signature;


    public CachedReceipt(String productId, String isoCurrencyCode, String receipt, String signature) {
        this.productId = productId;
        this.isoCurrencyCode = isoCurrencyCode;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public String getIsoCurrencyCode() {
        return isoCurrencyCode;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CachedReceipt that = (CachedReceipt) o;

        // Each field matches when both sides are null or both are equal, so two receipts with the
        // same four values are equal even when some of those values are null.
        return !(productId != null ? !productId.equals(that.productId) : that.productId != null)
                && !(isoCurrencyCode != null ? !isoCurrencyCode.equals(that.isoCurrencyCode) : that.isoCurrencyCode != null)
                && !(receipt != null ? !receipt.equals(that.receipt) : that.receipt != null)
                && !(signature != null ? !signature.equals(that.signature) : that.signature != null);
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, and the 31-based fold keeps field order significant.
        int result = productId != null ? productId.hashCode() : 0;
        result = 31 * result + (isoCurrencyCode != null ? isoCurrencyCode.hashCode() : 0);
        result = 31 * result + (receipt != null ? receipt.hashCode() : 0);
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        return result;
    }
}

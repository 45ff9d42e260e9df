package com.qonversion.android.sdk.dto.products;

/**
 * Stand-in for the Qonversion billing SDK's product (the SDK is not served here).
 */
public class QProduct {
    public final String qonversionID;

    public QProduct(String qonversionID) {
        this.qonversionID = qonversionID;
    }
}

package com.qonversion.android.sdk;

import com.qonversion.android.sdk.dto.products.QProduct;

import java.util.Map;

/**
 * Stand-in for the Qonversion billing SDK's products callback (the SDK is not served here).
 */
public interface QonversionProductsCallback {
    void onSuccess(Map<String, QProduct> products);

    void onError(QonversionError error);
}

package com.qonversion.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.qonversion.android.sdk.dto.QPermission;
import com.qonversion.android.sdk.dto.products.QProduct;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Qonversion billing SDK (com.qonversion.android.sdk), which is not served here.
 * It takes no payment: products and restore fail until launch, and a purchase never completes, so
 * no permission is active. Only a test's own call to markBoughtForTests makes a product bought.
 */
public class Qonversion {
    private static final String TAG = "Qonversion";

    private static boolean debugMode;
    private static boolean launched;
    // Product id -> the permission id it grants, for the products a test marked bought.
    private static final Map<String, String> bought = new HashMap<>();

    public static void setDebugMode() {
        debugMode = true;
    }

    public static void launch(Application context, QonversionLaunchCallback callback) {
        // Ignores the context, which the Qonversion SDK uses for Google Play billing; always
        // succeeds.
        launched = true;
        log("launched");
        callback.onSuccess();
    }

    public static void products(QonversionProductsCallback callback) {
        if (!launched) {
            callback.onError(notLaunched());
            return;
        }
        // No store catalogue here: the products known are those a test marked bought.
        Map<String, QProduct> products = new HashMap<>();
        for (String id : bought.keySet()) {
            products.put(id, new QProduct(id));
        }
        callback.onSuccess(products);
    }

    public static void purchase(Activity context, String id, QonversionPermissionsCallback callback) {
        // Ignores the Activity, which the Qonversion SDK uses to show the Google Play purchase
        // screen.
        if (!launched) {
            callback.onError(notLaunched());
        } else if (!bought.containsKey(id)) {
            log("purchase of " + id + " not completed");
            callback.onError(new QonversionError("Purchase of " + id + " not completed: no payment is taken here"));
        } else {
            callback.onSuccess(permissions());
        }
    }

    public static void restore(QonversionPermissionsCallback callback) {
        if (!launched) {
            callback.onError(notLaunched());
            return;
        }
        callback.onSuccess(permissions());
    }

    /**
     * For tests only (no main code calls it): marks the product bought, granting the permission.
     */
    public static void markBoughtForTests(String productId, String permissionId) {
        bought.put(productId, permissionId);
    }

    /**
     * For tests only: forgets launch, debug mode and purchases, as a new process would.
     */
    public static void resetForTests() {
        debugMode = false;
        launched = false;
        bought.clear();
    }

    private static Map<String, QPermission> permissions() {
        Map<String, QPermission> permissions = new HashMap<>();
        for (Map.Entry<String, String> entry : bought.entrySet()) {
            permissions.put(entry.getValue(), new QPermission(entry.getValue(), true));
        }
        return permissions;
    }

    private static QonversionError notLaunched() {
        log("called before launch");
        return new QonversionError("Qonversion is not launched");
    }

    private static void log(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }
}

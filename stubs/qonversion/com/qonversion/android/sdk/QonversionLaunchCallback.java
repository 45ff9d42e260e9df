package com.qonversion.android.sdk;

/**
 * Stand-in for the Qonversion billing SDK's launch callback (the SDK is not served here).
 */
public interface QonversionLaunchCallback {
    void onSuccess();

    void onError(QonversionError error);
}

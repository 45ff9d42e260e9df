package com.qonversion.android.sdk;

/**
 * Stand-in for the Qonversion billing SDK's error (not served here): says why a call failed.
 */
public class QonversionError {
    private final String description;

    public QonversionError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

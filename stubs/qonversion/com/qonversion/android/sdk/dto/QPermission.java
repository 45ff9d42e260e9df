package com.qonversion.android.sdk.dto;

/**
 * Stand-in for the Qonversion billing SDK's permission (the SDK is not served here): a permission
 * the user holds, and whether it is active.
 */
public class QPermission {
    public final String permissionID;
    private final boolean active;

    public QPermission(String permissionID, boolean active) {
        this.permissionID = permissionID;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}

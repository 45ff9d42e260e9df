package com.brarilia.mavapi.apc.api;

import com.google.gson.annotations.SerializedName;

/**
 * The installer's APK hash, sent as the installer entry of a package.
 */
public class ApcDetectionName
{
    @SerializedName("sha256")
    String name;

    public ApcDetectionName(String name)
    {
        this.name = name;
    }
}

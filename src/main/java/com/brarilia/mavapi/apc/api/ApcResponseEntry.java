/*
 * Per-hash server verdict; ApcClient copies category and detection name and turns ttl seconds into
 * an expiry time.
 */
package com.brarilia.mavapi.apc.api;

import com.google.gson.annotations.SerializedName;

public class ApcResponseEntry
{
    @SerializedName("det_name")
    String detectionName;

    @SerializedName("cat")
    Integer category;

    @SerializedName("ttl")
    Long ttl;
}

/*
 * Request and reply body: a JSON object keyed by package SHA-256, sent and read under the sha256
 * field.
 */
package com.brarilia.mavapi.apc.api;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class ApcQuery
{
    @SerializedName("sha256")
    private JsonElement hashes;

    public ApcQuery(JsonElement hashes, ApcSource source, Integer flags)
    {
        this.hashes = hashes;
    }

    public JsonElement getHashes()
    {
        return hashes;
    }
}

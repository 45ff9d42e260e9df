/*
 * Holds the nested payload of one query item; Gson writes each field under its snake_case name and
 * leaves out null fields, such as installer when the installer's hash is unknown.
 */
package com.brarilia.mavapi.apc.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The per-package payload fields.
 */
public class ApcItemPayload
{
    @SerializedName("dex_size")
    Long dexSize;

    @SerializedName("installer")
    ApcDetectionName installer;

    @SerializedName("metadata")
    ApcPackageMetadata metadata;

    @SerializedName("cert_hashes")
    List<String> certHashes;

    @SerializedName("locale")
    ApcLocaleInfo locale;

    @SerializedName("device")
    DeviceInfo device;

    ApcItemPayload(Long dexSize, ApcDetectionName installer, ApcPackageMetadata metadata, List<String> certHashes, ApcLocaleInfo locale, DeviceInfo device)
    {
        this.dexSize = dexSize;
        this.installer = installer;
        this.metadata = metadata;
        this.certHashes = certHashes;
        this.locale = locale;
        this.device = device;
    }
}

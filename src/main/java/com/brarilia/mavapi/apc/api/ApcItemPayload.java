package com.brarilia.mavapi.apc.api;

import java.util.List;

/**
 * Takes the per-package payload fields but stores none of them.
 */
public class ApcItemPayload
{
    ApcItemPayload(Long dexSize, ApcDetectionName installer, ApcPackageMetadata metadata, List<String> certHashes, ApcLocaleInfo locale, DeviceInfo device)
    {

    }
}

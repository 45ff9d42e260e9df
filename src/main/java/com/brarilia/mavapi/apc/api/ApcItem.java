/*
 * Builds the JSON item for one package that ApcClient places under that package's hash in a query.
 * create copies the package's identity and flag fields into ApcPackageMetadata, puts the dex size,
 * installer hash, signer hashes, locale and device into an ApcItemPayload, and pairs that payload
 * with the APK file size.
 */
package com.brarilia.mavapi.apc.api;

import com.brarilia.mavapi.apc.db.AntivirusPackageInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class ApcItem
{
    @SerializedName("file_size")
    Long fileSize;

    @SerializedName("payload")
    ApcItemPayload payload;

    public ApcItem(Long fileSize, ApcItemPayload payload)
    {
        this.fileSize = fileSize;
        this.payload = payload;
    }

    public static ApcItem create(AntivirusPackageInfo info, String installerHash, ApcLocaleInfo locale, DeviceInfo device)
    {
        // create the package metadata
        ApcPackageMetadata pkgMetadata = new ApcPackageMetadata(
                info.packageName,
                info.versionName,
                info.versionCode,
                info.packageInstaller,
                info.homeActivity,
                info.launcherActivity,
                info.launcherIconPresent,
                info.deviceAdmin,
                info.systemApp,
                info.sdkMinVersion,
                info.sdkTargetVersion
        );

        // A null installer hash or certificate string leaves that field null, and the default Gson
        // that ApcClient uses drops null fields; the certificate string is split on commas, e.g.
        // "h1,h2," gives [h1, h2] because split drops trailing empty pieces.
        ApcItemPayload payload = new ApcItemPayload(
                info.dexSize,
                installerHash != null ? new ApcDetectionName(installerHash) : null,
                pkgMetadata,
                info.certificateHash != null ? Arrays.asList(info.certificateHash.split(",")) : null,
                locale,
                device
        );

        return new ApcItem(info.size, payload);
    }
}

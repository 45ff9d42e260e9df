/*
 * Package metadata block of a query item, copied field by field from AntivirusPackageInfo by
 * ApcItem.create.
 */
package com.brarilia.mavapi.apc.api;

import com.google.gson.annotations.SerializedName;

/**
 * The package metadata fields. The Integer flags are 0 or 1.
 */
public class ApcPackageMetadata
{
    @SerializedName("package_name")
    String packageName;

    @SerializedName("version_name")
    String versionName;

    @SerializedName("version_code")
    Integer versionCode;

    @SerializedName("package_installer")
    String packageInstaller;

    /**
     * fromInstalledPackage always sends an empty string here, and fromApkFile sends null.
     */
    @SerializedName("home_activity")
    String homeActivity;

    @SerializedName("launcher_activity")
    String launcherActivity;

    /**
     * 1 when the package has a launch intent with a component, else 0; null for packages read from
     * an APK file.
     */
    @SerializedName("launcher_icon_present")
    Integer launcherIconPresent;

    /**
     * 1 when any active device admin component belongs to this package.
     */
    @SerializedName("device_admin")
    Integer deviceAdmin;

    /**
     * 1 when the APK's public source directory starts with /system.
     */
    @SerializedName("system_app")
    Integer systemApp;

    /**
     * -1 below Android N, or when fromApkFile had no PackageInfo.
     */
    @SerializedName("sdk_min_version")
    Integer sdkMinVersion;

    @SerializedName("sdk_target_version")
    Integer sdkTargetVersion;

    public ApcPackageMetadata(String packageName, String versionName, Integer versionCode, String packageInstaller, String homeActivity, String launcherActivity, Integer launcherIconPresent, Integer deviceAdmin, Integer systemApp, Integer sdkMinVersion, Integer sdkTargetVersion)
    {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.packageInstaller = packageInstaller;
        this.homeActivity = homeActivity;
        this.launcherActivity = launcherActivity;
        this.launcherIconPresent = launcherIconPresent;
        this.deviceAdmin = deviceAdmin;
        this.systemApp = systemApp;
        this.sdkMinVersion = sdkMinVersion;
        this.sdkTargetVersion = sdkTargetVersion;
    }
}

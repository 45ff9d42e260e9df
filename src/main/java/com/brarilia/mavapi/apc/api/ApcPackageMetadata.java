package com.brarilia.mavapi.apc.api;

/**
 * Takes the package metadata fields but stores none of them. The Integer flags are 0 or 1.
 */
public class ApcPackageMetadata
{
    public ApcPackageMetadata(String packageName, String versionName, Integer versionCode, String packageInstaller, String homeActivity, String launcherActivity, Integer launcherIconPresent, Integer deviceAdmin, Integer systemApp, Integer sdkMinVersion, Integer sdkTargetVersion)
    {

    }
}

/*
 * Describes one package for APC lookups and for the installed_apk_info table: identity, launcher
 * and admin flags, SDK levels, file hash and sizes, signer hashes, and the last APC verdict with
 * its expiry. fromInstalledPackage reads an installed package through PackageManager and
 * DevicePolicyManager, while fromApkFile reads an APK at a path with an optional parsed
 * PackageInfo. Both hash the file, sum the sizes of its dex entries and hash each signer
 * certificate. ApcClient.query later fills apcDetection, apcCategory and apcTtl on the same
 * objects.
 */
package com.brarilia.mavapi.apc.db;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.brarilia.mavapi.utils.Hashes;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AntivirusPackageInfo
{
    public String packageName;

    public String versionName;

    public Integer versionCode;

    /**
     * Installer package name; ApcClient looks it up among the packages of the same query to send
     * that installer's file hash.
     */
    public String packageInstaller;

    public String homeActivity;

    public String launcherActivity;

    public Integer launcherIconPresent;

    public Integer deviceAdmin;

    public Integer systemApp;

    public Integer sdkMinVersion;

    public Integer sdkTargetVersion;

    /**
     * File hash, used as the key of the query JSON and of the server reply; empty when the file is
     * missing.
     */
    public String sha256;

    /**
     * Signer hashes, each followed by a comma.
     */
    public String certificateHash;

    public Long dexSize;

    public Long size;

    public String apcDetection;

    public Integer apcCategory;

    /**
     * Expiry in epoch milliseconds; ApcClient skips the package while this lies in the future and
     * queries it when null or past.
     */
    public Long apcTtl;

    public AntivirusPackageInfo(String packageName, String versionName, Integer versionCode,
                                String packageInstaller, String homeActivity, String launcherActivity, 
                                Integer launcherIconPresent, Integer deviceAdmin, Integer systemApp,
                                Integer sdkMinVersion, Integer sdkTargetVersion,
                                String sha256, String certificateHash, Long dexSize, Long size,
                                String apcDetection, Integer apcCategory, Long apcTtl)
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
        this.sha256 = sha256;
        this.certificateHash = certificateHash;
        this.dexSize = dexSize;
        this.size = size;
        this.apcDetection = apcDetection;
        this.apcCategory = apcCategory;
        this.apcTtl = apcTtl;
    }

    public static AntivirusPackageInfo fromInstalledPackage(Context context, PackageManager pm, PackageInfo pi)
    {
        ApplicationInfo ai = pi.applicationInfo;

        // Stays empty when there is no launch intent or it names no component, which later gives
        // launcherIconPresent 0.
        String launcherActivity = "";
        Intent launchIntent = pm.getLaunchIntentForPackage(pi.packageName);
        if (launchIntent != null)
        {
            ComponentName cn = launchIntent.getComponent();
            if (cn != null)
            {
                launcherActivity = cn.getClassName();
            }
        }

        boolean deviceAdmin = false;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null)
        {
            // The package counts as device admin when any active admin component belongs to it.
            List<ComponentName> list = dpm.getActiveAdmins();
            if (list != null)
            {
                for (ComponentName cn : list)
                {
                    if (cn.getPackageName().equals(pi.packageName))
                    {
                        deviceAdmin = true;
                        break;
                    }
                }
            }
        }

        // avoid any crash cause here
        long size = 0;
        long dexSize = 0;
        String sha256 = "";
        File f = new File(ai.publicSourceDir);

        // A missing file leaves size 0, dexSize 0 and sha256 empty.
        if (f.exists())
        {
            size = f.length();
            sha256 = Hashes.sha256File(f);
            try
            {
                // compute the dex size
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // The zip is opened on the canonical file and closed by try-with-resources.
                    try (ZipFile zip = new ZipFile(f.getCanonicalFile()))
                    {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements())
                        {
                            ZipEntry e = entries.nextElement();
                            // count only entries whose canonical path ends with .dex
                            if (new File(e.getName()).getCanonicalPath().endsWith(".dex"))
                            {
                                // Example: classes.dex of 1000 bytes and classes2.dex of 500 bytes
                                // give 1500; an exception stops the scan and keeps the sum reached
                                // so far.
                                dexSize += e.getSize();
                            }
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }

        String installer = "";
        try
        {
            // getInstallerPackageName throws for an unknown package, which keeps the empty string;
            // a null return stores null.
            installer = pm.getInstallerPackageName(pi.packageName);
        }
        catch (Exception ignored)
        {
        }

        // concatenate certificates
        StringBuilder certs = new StringBuilder();
        Signature[] signatures;
        // From Android P signer certificates come from signingInfo; earlier versions use the
        // signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            signatures = pi.signingInfo.getApkContentsSigners();
        }
        else
        {
            signatures = pi.signatures;
        }

        if (signatures != null)
        {
            for (Signature s : signatures)
            {
                // Each signer's hash is followed by a comma, e.g. two signers give "h1,h2,".
                certs.append(Hashes.sha256(s.toByteArray()));
                if (certs.length() > 0)
                {
                    certs.append(',');
                }
            }
        }

        // homeActivity is always empty, and apcTtl starts at 0, which ApcClient treats as expired,
        // so the package is queried on its next call; minSdkVersion is -1 below Android N.
        return new AntivirusPackageInfo(
                pi.packageName, pi.versionName, pi.versionCode, installer, "", launcherActivity
                , launcherActivity.isEmpty() ? 0 : 1, deviceAdmin ? 1 : 0,
                ai.publicSourceDir.startsWith("/system") ? 1 : 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? ai.minSdkVersion : -1, ai.targetSdkVersion, sha256, certs.toString(), dexSize, size, null, null, 0L);
    }

    /**
     * The path becomes packageName, so the APK gets its own key; with a null pi the version fields
     * become null or -1 and no certificates are read.
     */
    public static AntivirusPackageInfo fromApkFile(String path, PackageInfo pi)
    {
        long size = 0;
        long dexSize = 0;
        String sha256 = "";
        File f = new File(path);
        if (f.exists())
        {
            size = f.length();
            sha256 = Hashes.sha256File(f);

            try
            {
                // compute the dex size
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    try (ZipFile zip = new ZipFile(f.getCanonicalFile()))
                    {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements())
                        {
                            ZipEntry e = entries.nextElement();
                            // count only entries whose canonical path ends with .dex
                            if (new File(e.getName()).getCanonicalPath().endsWith(".dex"))
                            {
                                dexSize += e.getSize();
                            }
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }

        // concatenate certificates
        StringBuilder certs = new StringBuilder();
        if (pi != null && pi.signatures != null)
        {
            for (Signature s : pi.signatures)
            {
                certs.append(Hashes.sha256(s.toByteArray()));
                if (certs.length() > 0)
                {
                    certs.append(',');
                }
            }
        }

        String name = pi == null ? null : pi.versionName;
        int version = pi == null ? -1 : pi.versionCode;
        int target = pi == null ? -1 : pi.applicationInfo.targetSdkVersion;
        int min = -1;
        // minSdkVersion exists in ApplicationInfo only from Android N, so older devices keep -1.
        if (pi != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            min = pi.applicationInfo.minSdkVersion;
        }

        // Installer, activity and flag fields stay null, as do all APC fields, so the first
        // ApcClient.query always includes this entry.
        return new AntivirusPackageInfo(
                path, name, version, null, null, null
                , null, null, null,
                min, target, sha256, certs.toString(), dexSize, size, null, null, null);
    }
}

package com.brarilia.mavapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.brarilia.mavapi.apc.db.AntivirusPackageInfo;

/**
 * <h1>APCPackageObserver</h1>
 * Base class to be used by classes interested in observing new installed apps
 */

public class APCPackageObserver extends JobIntentService {

    /**
     * The extra keys are shared by onAppModified, which writes them, and onHandleWork, which reads
     * them; changing one without the other makes every job return early.
     */
    private static String extraPackageName = "extra_package_name";
    private static String extraPackageAction = "extra_package_action";

    /**
     * Method to be used by receivers to notify the APCPackageObserver that an app has been installed
     * or removed.
     *
     * @param context     application context
     * @param action      string to identify what has happened to the detected package
     * @param packageName the installed or removed package
     */
    public static void onAppModified(Context context, String packageName, String action) {
        Intent payload = new Intent();
        payload.putExtra(extraPackageName, packageName);
        payload.putExtra(extraPackageAction, action);
        // Job id 1001 must stay fixed for this service class, since JobIntentService expects one
        // id per service across all enqueued work.
        JobIntentService.enqueueWork(context, APCPackageObserver.class, 1001, payload);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        String packageName = intent.getStringExtra(extraPackageName);
        String action = intent.getStringExtra(extraPackageAction);

        // A job missing either extra is dropped silently, so callers must pass both a package name
        // and an action.
        if (packageName == null || action == null) {
            return;
        }

        // Only the added and removed actions are handled; any other action string falls through
        // and does nothing.
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:

                PackageManager packageManager = getApplicationContext().getPackageManager();
                try {
                    // From API 28 the signing certificates flag is used, earlier versions fall
                    // back to the older signatures flag.
                    PackageInfo pkg = packageManager.getPackageInfo(packageName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                    AntivirusPackageInfo packageInfo = AntivirusPackageInfo.fromInstalledPackage(getApplicationContext(), packageManager, pkg);
                    // Assumes MavapiAPC.initialize has already built apcDb; a null database is
                    // swallowed by the catch below and the package is skipped.
                    MavapiAPC.apcDb.getAntivirusPackageInfoDao().insert(packageInfo);
                } catch (Exception e) {
                    // packages that cannot be read are skipped
                }

                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                // Removal is outside any try block, so a failure here propagates out of the job.
                MavapiAPC.apcDb.getAntivirusPackageInfoDao().deleteByPackageName(packageName);
                break;
        }
    }
}

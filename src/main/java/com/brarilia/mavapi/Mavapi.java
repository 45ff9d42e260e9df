package com.brarilia.mavapi;

import android.content.Context;
import android.util.Log;

import com.brarilia.mavapi.utils.AssetExtractionManager;
import com.brarilia.mavapi.utils.FileUtils;
import com.getkeepsafe.relinker.ReLinker;

import java.io.File;
import java.io.IOException;

/**
 * <h1>Mavapi</h1>
 * <p>
 * Prepares the working folders, loads the native antivirus library and extracts its assets.
 */

public class Mavapi {

    /**
     * Set only after every step of initialize succeeds, so a failed call leaves it false even
     * though config was replaced.
     */
    private static boolean initialized = false;
    private static MavapiConfig config;
    private static final String logTag = "Mavapi";

    public static MavapiConfig getConfig() {
        return config;
    }

    /**
     * Method to be used at app start up. Used  to prepare folder structure and load 'libantivirus'.
     *
     * @param appContext the application context
     * @param config     configuration object, used to have control over the workspace
     *                   structure used by the library.
     */
    public static synchronized boolean initialize(Context appContext, MavapiConfig config) {

        if (appContext == null || config == null) {
            Log.e(logTag, "Null parameter was give");
            return false;
        }

        // The config is stored before the folder checks, so getConfig returns it even when
        // initialization later fails.
        Mavapi.config = config;

        try {
            if (!FileUtils.prepareDir(config.getTempPath())) {
                Log.e(logTag, "Failed to create temporary folder " + config.getTempPath());
                return false;
            }
        } catch (Exception e) {
            Log.w(logTag, "Failed to prepare directory structure");
            Log.e(logTag, e.toString());
            return false;
        }

        try {
            // loadNativeLibs catches UnsatisfiedLinkError itself and answers false, so a missing
            // native library makes initialize fail here.
            if (!loadNativeLibs(appContext)) {
                return false;
            }
        } catch (Exception e) {
            Log.w(logTag, "Failed to load libantivirus.so");
            Log.e(logTag, e.toString());
            return false;
        }

        try {
            String path = new File(config.getInstallPath()).getAbsolutePath();
            // Assets are extracted only after the library load attempt, into the absolute form of
            // the configured install path.
            AssetExtractionManager.extract(appContext.getAssets(), "antivirus", path, appContext.getSharedPreferences("mavapi_pref", Context.MODE_PRIVATE));
        } catch (IOException e) {
            Log.w(logTag, "Failed to extract assets files", e);
            return false;
        }

        initialized = true;
        return true;
    }

    /**
     * Package-private so only classes in this package can check the flag.
     */
    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads the native antivirus library through ReLinker. A link error is logged and answered
     * with false.
     */
    static synchronized boolean loadNativeLibs(final Context appContext) {
        try {
            ReLinker.log(new ReLinker.Logger() {
                @Override
                public void log(String message) {
                    Log.i(logTag, message);
                }
            }).loadLibrary(appContext, MavapiConfig.LIBRARY_ANTIVIRUS_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(logTag, "Unable to load native av lib", e);
            return false;
        }
    }
}

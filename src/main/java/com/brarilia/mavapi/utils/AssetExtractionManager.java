package com.brarilia.mavapi.utils;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.brarilia.mavapi.BuildConfig;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Copies the SDK's bundled assets into the install path once per SDK version, so files that an
 * update replaced later are not brought back.
 */
public final class AssetExtractionManager {
    private static final String PREF_EXTRACTED_VERSION = "assets_extracted_version";

    private AssetExtractionManager() {
    }

    public static void extract(AssetManager assets, String assetPath, String destPath, SharedPreferences prefs) throws IOException {
        // Name and code together, so a new build with the same name still extracts again.
        String version = BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE;
        if (version.equals(prefs.getString(PREF_EXTRACTED_VERSION, null))) {
            return;
        }
        if (!FileUtils.prepareDir(destPath)) {
            throw new IOException("Cannot create " + destPath);
        }
        String[] names = assets.list(assetPath);
        // A null listing copies nothing and still records the version.
        for (String name : names == null ? new String[0] : names) {
            // Okio rather than java.nio.file, which needs API 26 while the app runs from API 22
            try (Source in = Okio.source(assets.open(assetPath + "/" + name));
                 BufferedSink sink = Okio.buffer(Okio.sink(new File(destPath, name)))) {
                sink.writeAll(in);
            }
        }
        // Recorded only after every copy succeeded. A failure throws before this point, so the
        // next call tries again.
        prefs.edit().putString(PREF_EXTRACTED_VERSION, version).apply();
    }
}

package com.brarilia.mavapi.apc.filter;

import android.content.Context;
import android.util.Log;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.Updater;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.ModuleAVKCCert;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The trusted certificate list (avkccert.db: one certificate SHA-256 hex a line) and its download
 * through the avkccert-common-int update module.
 */
public class TrustedCertStore
{
    private static final String logTag = "TrustedCertStore";
    /**
     * Lower-case only, since lines are lower-cased before they are matched.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");

    // replaced as a whole on each successful load, so readers on other threads see one list
    private volatile Set<String> trusted = Collections.emptySet();

    public boolean hasTrustedCerts()
    {
        return !trusted.isEmpty();
    }

    public boolean isTrusted(String hash)
    {
        // Lower-cased to match the stored form; null answers false.
        return hash != null && trusted.contains(hash.toLowerCase(Locale.ROOT));
    }

    /**
     * Loads the list from the file. A file that cannot be read or holds a line that is not a
     * SHA-256 hex leaves the current list in place and answers false.
     */
    public boolean loadWhitelist(String path)
    {
        // Filled apart from the current list, so a failure part-way leaves that list untouched.
        Set<String> hashes = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim().toLowerCase(Locale.ROOT);
                // Blank lines are skipped. A file holding only blank lines loads an empty list,
                // answers true, and hasTrustedCerts then answers false.
                if (line.isEmpty())
                {
                    continue;
                }
                if (!SHA256_HEX.matcher(line).matches())
                {
                    Log.e(logTag, "Not a certificate hash in " + path + ": " + line);
                    // One bad line rejects the whole file.
                    return false;
                }
                hashes.add(line);
            }
        }
        catch (IOException e)
        {
            Log.e(logTag, "Cannot read " + path + ": " + e.getMessage());
            return false;
        }
        trusted = Collections.unmodifiableSet(hashes);
        return true;
    }

    /**
     * Downloads the list from the default update servers.
     */
    public boolean update(Context context)
    {
        // No servers given, so downloadWith keeps the builder's default ones.
        return downloadWith(context);
    }

    /**
     * Runs the updater for the trusted certificate module only, on the given servers or else the
     * default ones. ModuleAVKCCert reloads the list after the download.
     */
    public boolean downloadWith(Context context, MavapiConfig.UpdateServer... servers)
    {
        MavapiConfig.Builder builder = new MavapiConfig.Builder(context).setTargetModules(ModuleAVKCCert.moduleName);
        // Null or empty leaves the builder's servers as they are.
        if (servers != null && servers.length > 0)
        {
            builder.setUpdateServers(servers);
        }
        UpdaterResult result = new Updater().download(builder.build());
        Log.d(logTag, "Trusted certificate update: " + result);
        // Both results count as success: the list on disk is current either way.
        return result == UpdaterResult.DONE || result == UpdaterResult.UP_TO_DATE;
    }
}

/*
 * Records which key files were present when a definition update failed, so later updates stay
 * blocked until those keys change. The record is a set of Base64 SHA-256 hashes of the regular
 * files ending in ".key" in keyPath, kept in private SharedPreferences. markFailed stores the set
 * and clear removes it. check compares the current key files against the stored set and returns
 * true when nothing is recorded or the keys differ.
 */
package com.brarilia.mavapi.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

class KeyStatus
{
    private SharedPreferences prefs;
    private String keyPath;

    KeyStatus(Context context, String keyPath)
    {
        this.keyPath = keyPath;
        prefs = context.getSharedPreferences("mavapi_pref", Context.MODE_PRIVATE);
    }

    boolean check()
    {
        // An empty default means no failure has been recorded, so the check passes without
        // touching the directory.
        Set<String> hashes = prefs.getStringSet("problem_with_keys", new HashSet<String>());
        if(hashes.size() == 0)
            return true;

        File keyPathDir = new File(keyPath);
        String []files = keyPathDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".key");
            }
        });

        // A failure is recorded but there are no key files: the check fails. File.list also
        // returns null when keyPath is not a readable directory.
        if((files == null) || (files.length == 0))
            return false;

        // A different count proves the key set changed without hashing anything. For example, 2
        // stored hashes and 3 files on disk returns true.
        if(files.length != hashes.size())
            return true;

        for(String fileName: files)
        {
            File keyFile = new File(keyPath, fileName);
            // the check passes as soon as one key file is not among the ones that previously failed
            if(keyFile.isFile())
            {
                String hash = FileUtils.computeBase64ShaForFile(keyFile, "SHA-256");
                if(!hashes.contains(hash))
                    return true;
            }
        }
        // Every regular key file hashed to a stored value, so the same keys that failed before are
        // still in place.
        return false;
    }

    void clear()
    {
        // After removal, check falls back to its empty default and passes.
        prefs.edit().remove("problem_with_keys").apply();
    }

    void markFailed()
    {
        File keyPathDir = new File(keyPath);
        String []files = keyPathDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".key");
            }
        });

        // Nothing to hash, so any earlier record is left as it is.
        if((files == null) || (files.length == 0))
            return;

        Set<String> stringsToStore = new HashSet<>();
        for(String fileName: files)
        {
            File keyFile = new File(keyPath, fileName);
            if(keyFile.isFile())
            {
                String hash = FileUtils.computeBase64ShaForFile(keyFile, "SHA-256");
                stringsToStore.add(hash);
            }
        }
        // Replaces the whole earlier set. apply updates the in-memory preferences at once and
        // writes them to disk asynchronously.
        prefs.edit().putStringSet("problem_with_keys", stringsToStore).apply();
    }
}

/*
 * Update hooks for the VDF module. beforeUpdate stores the config and refuses while any scanner
 * exists. It then lets KeyStatus block keys that failed before, and probes a temporary scanner for
 * the engine and VDF versions. It tolerates missing or unreadable VDFs and flags them.
 * beforeDownload removes files whose MD5 matches the local copy, and rejects updates that need a
 * newer engine than the one probed. afterDownload deletes local000.vdf and probes again, then
 * either clears the failed-key record or records it again. keyStatus and config are created in
 * beforeUpdate, and the later hooks depend on them.
 */
package com.brarilia.mavapi.update;

import android.content.Context;
import android.util.Log;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.MavapiException;
import com.brarilia.mavapi.MavapiReturnCode;
import com.brarilia.mavapi.MavapiScanner;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.update.model.Version;

import java.io.File;
import java.util.Iterator;

public class ModuleVDF implements Module
{
    public static final String moduleName = "axvdf-common-int";

    private MavapiConfig config;
    /**
     * Both stay INVALID until a probe succeeds. beforeDownload skips the engine check while
     * engineVersion is INVALID.
     */
    private Version vdfVersion = Version.INVALID;
    private Version engineVersion = Version.INVALID;
    private boolean initialVdfsMissing = false;

    private KeyStatus keyStatus;

    /**
     * Builds a scanner from config only to read its versions, then destroys it. When
     * MavapiException is thrown, the version fields that were not yet assigned keep their earlier
     * values, and the error code is mapped instead.
     */
    private UpdaterResult checkScanner()
    {
        try
        {
            MavapiScanner scanner = new MavapiScanner(config);
            this.engineVersion = Version.parse(scanner.getEngineVersion());
            this.vdfVersion = Version.parse(scanner.getVdfVersion());
            scanner.destroy();
            Log.d("VDFModule", "Mavapi engine version " + engineVersion + " vdf version " + vdfVersion);
        }
        catch (MavapiException e)
        {
            // For example, VDF_NOT_FOUND becomes ERROR_INVALID_VDF, which beforeUpdate tolerates.
            return mavapiReturnCodeMap(e.code);
        }
        return UpdaterResult.DONE;
    }

    // maps mavapi return codes to updater results
    private UpdaterResult mavapiReturnCodeMap(int code)
    {
        switch(code)
        {
            case MavapiReturnCode.OK:
                return UpdaterResult.DONE;
            case MavapiReturnCode.NOT_INITIALIZED:
                return UpdaterResult.ERROR_INITIALIZATION_REQUIRED;
            case MavapiReturnCode.VDF_NOT_FOUND:
            case MavapiReturnCode.VDF_READ_ERROR:
            case MavapiReturnCode.VDF_CRC_ERROR:
            case MavapiReturnCode.VDF_INCONSISTENT_VDF_VERSION:
                return UpdaterResult.ERROR_INVALID_VDF;
            case MavapiReturnCode.WRONG_ENGINE_VERSION:
                return UpdaterResult.ERROR_INCOMPATIBLE_VDF;
            case MavapiReturnCode.ENGINE_NOT_FOUND:
            case MavapiReturnCode.WRONG_MAVAPI:
            case MavapiReturnCode.SELFCHK_PATCHED:
            case MavapiReturnCode.SELFCHK_FILE_ERR:
            case MavapiReturnCode.SELFCHK_FILE_CRC:
                return UpdaterResult.ERROR_INVALID_ENGINE;
            // These numeric codes all become ERROR_INVALID_LICENSE, which afterDownload answers
            // with markFailed. Any code not listed falls through to ERROR_INTERNAL.
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 120:
                return UpdaterResult.ERROR_INVALID_LICENSE;
        }
        return UpdaterResult.ERROR_INTERNAL;
    }

    @Override
    public UpdaterResult beforeUpdate(MavapiConfig config, Context context)
    {
        this.config = config;

        int nrScanners = MavapiScanner.getScannerCount();
        // A nonzero scanner count stops the update before KeyStatus or the probe runs.
        if(nrScanners != 0)
        {
            Log.e("VDFModule", "All scanners must be destroyed before updating the VDFs ");
            return UpdaterResult.ERROR_UPDATE_DURING_SCAN;
        }

        keyStatus = new KeyStatus(context, config.getKeyPath());
        // This is false only when key files exist and every one of them hashes to the stored
        // failed set.
        boolean keyCheckResult = keyStatus.check();
        if(!keyCheckResult)
        {
            Log.e("VDFModule", "Aborting the update, there is a problem with the key (probably missing, expired or invalid)");
            return UpdaterResult.ERROR_INVALID_LICENSE;
        }

        UpdaterResult result = this.checkScanner();
        // Only ERROR_INVALID_VDF becomes DONE. Other probe failures, such as ERROR_INVALID_ENGINE,
        // abort the update.
        if(result == UpdaterResult.ERROR_INVALID_VDF)
        {
            initialVdfsMissing = true;
            result = UpdaterResult.DONE;
            Log.d("VDFModule", "Couldn't start scanner to get versions. probably no vdf present");
        }
        return result;
    }

    @Override
    public UpdaterResult beforeDownload(ModuleEntry localModule, ModuleEntry fileModule)
    {
        // first check if required engine version > current engine version
        Version reqEngineVersion = Version.ZERO;

        // An explicit iterator is needed so matching entries can be removed while iterating.
        // Removing through the values view deletes them from fileModule.files, which leaves only
        // the files still to download.
        for(Iterator<FileEntry> it = fileModule.files.values().iterator(); it.hasNext(); )
        {
            FileEntry fileEntry = it.next();
            // Keeps the largest reqMinEngine by Version.compareTo, counting files that are removed
            // below as well.
            Version fileVersion = Version.parse(fileEntry.reqMinEngine);
            if(fileVersion.compareTo(reqEngineVersion) > 0)
                reqEngineVersion = fileVersion;

            // A missing local entry or a null local MD5 never matches, so that file stays in the
            // download list.
            FileEntry localFile = localModule.files.get(fileEntry.name);
            // clear the file list, not needed to download same files
            if(localFile != null && localFile.fileMd5 != null && localFile.fileMd5.equals(fileEntry.fileMd5))
            {
                Log.d("VDFModule", "File " + fileEntry.name + " it's the same as the one on local, skip download");
                it.remove();
            }
        }
        Log.d("VDFModule", "This update requires engine version >= " + reqEngineVersion + ", the local engine version is " + engineVersion);
        // The required engine is newer than the probed one. The update is rejected only if a probe
        // actually produced an engine version.
        if(reqEngineVersion.compareTo(engineVersion) > 0)
        {
            // compare before downloads so we don't download files that are not compatible
            if(engineVersion != Version.INVALID)
                return UpdaterResult.ERROR_INCOMPATIBLE_VDF;
        }

        return UpdaterResult.DONE;
    }

    @Override
    public UpdaterResult afterDownload()
    {
        // The stale file is deleted, if present, before the new definitions are probed. The result
        // of delete is not checked.
        File file = new File(this.config.getInstallPath() + "local000.vdf");
        if(file.exists())
            file.delete();

        // Saved for the log, because checkScanner overwrites vdfVersion.
        Version prevVer = vdfVersion;
        UpdaterResult result = this.checkScanner();
        // Success clears the failed-key record, so later updates are not blocked. A license error
        // stores the current key hashes, so the next beforeUpdate refuses until the keys change.
        if(result == UpdaterResult.DONE)
        {
            Log.d("VDFModule", "Updated and verified definitions. Updated from  " + prevVer + " to " + vdfVersion);
            keyStatus.clear();
        }
        else if(result== UpdaterResult.ERROR_INVALID_LICENSE)
            keyStatus.markFailed();

        return result;
    }

    @Override
    public void afterUpdate(UpdaterResult srcResult){}

    @Override
    public String installPath()
    {
        // This returns the VDF path, unlike afterDownload, which works in the install path.
        return config.getVDFPath();
    }

    public Version getEngineVersion()
    {
        return engineVersion;
    }

    public Version getVdfVersion()
    {
        return vdfVersion;
    }

    /**
     * This is true once a beforeUpdate probe on this instance reported ERROR_INVALID_VDF. Nothing
     * here sets it back to false.
     */
    public boolean noInitialVDFsFound()
    {
        return initialVdfsMissing;
    }
}

/*
 * Keeps the certificate database avkccert.db, under the configured install path, loaded into
 * MavapiAPC during an update. beforeUpdate must run first, because it stores the config that
 * afterDownload, afterUpdate and installPath dereference. afterDownload reloads the file and
 * reports ERROR_VALIDATION when that fails. afterUpdate reloads the same file again when an
 * earlier reload succeeded but the overall result was not DONE.
 */
package com.brarilia.mavapi.update;

import android.content.Context;

import com.brarilia.mavapi.MavapiAPC;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.ModuleEntry;

import java.io.File;

public class ModuleAVKCCert implements Module
{
    public static final String moduleName = "avkccert-common-int";
    public static final String fileName = "avkccert.db";

    private MavapiConfig config;
    private boolean certLoaded = false;

    @Override
    public UpdaterResult beforeUpdate(MavapiConfig config, Context context)
    {
        this.config = config;
        // Reset on each run, so afterUpdate reloads only after a successful afterDownload in this
        // run.
        certLoaded = false;
        return UpdaterResult.DONE;
    }

    @Override
    public UpdaterResult beforeDownload(ModuleEntry localModule, ModuleEntry fileModule)
    {
        // This module filters nothing before a download.
        return UpdaterResult.DONE;
    }

    @Override
    public UpdaterResult afterDownload()
    {
        File certFile = new File(config.getInstallPath(), fileName);
        if(!MavapiAPC.reloadAVKCCert(certFile.getAbsolutePath()))
        {
            return UpdaterResult.ERROR_VALIDATION;
        }
        else
            certLoaded = true;

        return UpdaterResult.DONE;
    }

    @Override
    public void afterUpdate(UpdaterResult srcResult)
    {
        // The reload's return value is ignored here, so afterUpdate reports nothing.
        if(certLoaded && srcResult != UpdaterResult.DONE)
        {
            File certFile = new File(config.getInstallPath(), fileName);
            MavapiAPC.reloadAVKCCert(certFile.getAbsolutePath());
        }
    }

    @Override
    public String installPath()
    {
        return config.getInstallPath();
    }
}

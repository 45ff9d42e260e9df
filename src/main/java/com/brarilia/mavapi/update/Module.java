/*
 * Hooks that one updatable component implements. The implementations shown keep the config from
 * beforeUpdate, and their later hooks and installPath rely on it.
 */
package com.brarilia.mavapi.update;

import android.content.Context;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.ModuleEntry;

public interface Module
{
    UpdaterResult beforeUpdate(MavapiConfig config, Context context);

    UpdaterResult beforeDownload(ModuleEntry localModule, ModuleEntry fileModule);

    UpdaterResult afterDownload();

    void afterUpdate(UpdaterResult srcResult);

    String installPath();
}

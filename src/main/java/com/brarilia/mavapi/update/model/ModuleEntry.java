package com.brarilia.mavapi.update.model;

import java.util.Map;

/**
 * A module as its .info file describes it; files are keyed by name.
 */
public class ModuleEntry
{
    public final String name;
    public final String revision;
    public final Map<String, FileEntry> files;

    public ModuleEntry(String name, String revision, Map<String, FileEntry> files)
    {
        this.name = name;
        this.revision = revision;
        // The map is stored as given, so later changes by the caller show here.
        this.files = files;
    }
}

/*
 * Keeps a target name and an insertion-ordered map from "component,fileName" keys to PathMapping
 * values. loadEntries fills the map from a component's entries and marks the location loaded,
 * which needsLoad() reports; setMapping adds or replaces single keys. resolvePath reads the map
 * back by exact key, and findMapping by file-name ending.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The location of a VSS database restore (SQL Server, Exchange): the target (server or database
 * name) and where each file of each component goes, keyed "component,file name" (file "*" for a
 * whole folder). The mappings come from the components' descriptors (loadEntries) unless set.
 */
public class VssRestoreLocation extends RestoreLocation
{
    private String targetName;
    /**
     * Insertion order matters: findMapping returns the earliest added mapping that matches.
     */
    private final Map mappings = new LinkedHashMap();
    private boolean loaded = false;

    public VssRestoreLocation(int type, String path, String targetName)
    {
        super(type, path);
        this.targetName = targetName;
    }

    /** The target server or database name. */
    public String getTargetName()
    {
        return targetName;
    }

    /** The name the restored component gets (the target name; the original one when none is set). */
    public String getBasePath()
    {
        return targetName;
    }

    public boolean needsLoad()
    {
        return !loaded;
    }

    /**
     * Takes the file mappings (PathMapping items) of a component; for a restore to the original
     * location each file goes back to where it was, otherwise under the restore folder.
     */
    public void loadEntries(String component, ArrayList entries, Object filter)
    {
        // A null or empty target name takes the component's name, so the first component loaded
        // names the target and later calls keep it.
        if (targetName == null || "".equals(targetName)) targetName = component;
        for (int i = 0; entries != null && i < entries.size(); i++)
        {
            PathMapping m = (PathMapping) entries.get(i);
            // Example: for an entry whose path is C:\Data while this location's path is D:\R, the
            // new mapping gets C:\Data when restoring to the original location and D:\R otherwise;
            // the id and file name are copied unchanged.
            String dest = isOriginal() ? m.getPath() : getPath();
            // A repeated component and file name replaces the earlier mapping but keeps its place
            // in the order.
            mappings.put(component + "," + m.getFileName(), new PathMapping(m.getId(), dest, m.getFileName()));
        }
        loaded = true;
    }

    public void setMapping(String component, String fileName, PathMapping mapping)
    {
        mappings.put(component + "," + fileName, mapping);
    }

    public Map getMappings()
    {
        return mappings;
    }

    public Set getKeys()
    {
        return mappings.keySet();
    }

    /** The first mapping whose file name ends with the ending (e.g. ".mdf"), or null. */
    public PathMapping findMapping(String ending)
    {
        for (Object o : mappings.values())
        {
            PathMapping m = (PathMapping) o;
            // Only the file name is lowercased, with the US locale, so an ending given in capitals
            // never matches.
            if (m.getFileName() != null && m.getFileName().toLowerCase(java.util.Locale.US).endsWith(ending)) return m;
        }
        return null;
    }

    /** The folder a file of the component goes to ("" when the location has no mapping for it). */
    public String resolvePath(String component, String fileName)
    {
        PathMapping m = (PathMapping) mappings.get(component + "," + fileName);
        // An unknown key yields the empty string, not null.
        return m == null ? "" : m.getDestPath();
    }
}

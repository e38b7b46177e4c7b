/*
 * Describes a restore of a virtual machine to a target host under a name, and keeps a table of
 * PathMapping entries saying where each of the machine's files goes. Callers fill the table
 * through getMappings(). getMapping() then picks an entry by the ending of its file spec.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The location of a Hyper-V restore: the target host, the virtual machine's name, and where each
 * file of the machine (configuration ".xml", disks) goes, by file name.
 */
public class MSVMRestoreLocation extends RestoreLocation
{
    private final String targetName;
    private final String vmName;
    /**
     * LinkedHashMap keeps insertion order, so getMapping returns the first matching entry that was
     * added. Every value must be a PathMapping or the cast fails.
     */
    private final Map mappings = new LinkedHashMap();

    public MSVMRestoreLocation(int type, String path, String targetName, String vmName)
    {
        super(type, path);
        this.targetName = targetName;
        this.vmName = vmName;
    }

    public String getTargetName()
    {
        return targetName;
    }

    public String getVmName()
    {
        return vmName;
    }

    public Map getMappings()
    {
        return mappings;
    }

    /** The mapping of the file whose name ends with the ending (e.g. ".xml"), or null. */
    public PathMapping getMapping(String ending)
    {
        for (Object o : mappings.values())
        {
            PathMapping m = (PathMapping) o;
            // Only the name is lower-cased, so the ending must be given in lower case: ".xml"
            // matches "VM.XML", while ".XML" matches nothing.
            if (m.getName().toLowerCase(java.util.Locale.US).endsWith(ending)) return m;
        }
        return null;
    }
}

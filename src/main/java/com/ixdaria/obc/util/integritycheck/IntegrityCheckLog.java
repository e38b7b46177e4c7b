package com.ixdaria.obc.util.integritycheck;

import com.alrero.backup.EventGroup;
import com.alrero.backup.LogFileNames;
import com.alrero.backup.ProjectPaths;

import java.io.File;

/**
 * Logs integrity check events to a file under the system/IntegrityCheck folder.
 */
public final class IntegrityCheckLog extends EventGroup
{

    /**
     * Instantiates this object by attaching an event listener to pRoot/system/IntegrityCheck/&lt;timestamp&gt;.log
     * @param pRoot File
     */
    public IntegrityCheckLog(File pRoot)
    {
        // The log name is the LogFileNames timestamp plus ".log", placed in an IntegrityCheck
        // folder under pRoot's system subfolder.
        super(new File(new File(ProjectPaths.getSubFolder(pRoot, "system"), "IntegrityCheck"), LogFileNames.getTimestamp()+".log"));
    }
}

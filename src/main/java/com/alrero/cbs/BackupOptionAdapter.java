/*
 * Adapts a VssRestorer to the BackupOption callbacks: each call is forwarded with the same
 * arguments, and getBackupStamp goes to getBackupStamp2. The adapter keeps no state beyond the
 * restorer, so every result and side effect is the restorer's.
 */
package com.alrero.cbs;

import com.ixdaria.afc.vssdatabase.IVSSBasic;

/** The backup callbacks the VSS writer calls, answered by the SQL Server handler. */
final class BackupOptionAdapter implements IVSSBasic.BackupOption
{
    private final VssRestorer restorer;

    BackupOptionAdapter(VssRestorer restorer)
    {
        this.restorer = restorer;
    }

    public boolean selectNode(String componentPath)
    {
        return restorer.selectNode(componentPath);
    }

    public String getWorkingPath(String subDir)
    {
        return restorer.getWorkingPath(subDir);
    }

    public int getBackupType()
    {
        return restorer.getBackupType();
    }

    public void convertFileToBackupFile(String componentPath, String displayComponentName, String fileName, String range, String metadataName,
        boolean createDirectory)
    {
        restorer.convertFileToBackupFile(componentPath, displayComponentName, fileName, range, metadataName, createDirectory);
    }

    public String getBackupStamp(String componentPath)
    {
        return restorer.getBackupStamp2(componentPath);
    }
}

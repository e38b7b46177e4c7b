package com.alrero.backupcmd;

import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the Microsoft SQL Server backup and restore through VSS (Volume Shadow Copy, Windows
 * native; the SQL Server writer lists the database components and their files and loads restored
 * data and log files): neither exists on this platform, so every VSS step reports unavailable.
 * Restored files stay where the file restore put them.
 */
public class VssRestorer implements Callback
{
    private MSSQLBackupManager backupManager;
    private String backupType = "DATABASE";

    /** set: the restore or backup set; location: its restore location or job; work: the staging folder or messages. */
    public VssRestorer(Object set, Object location, Object work, String restoreDir, VSSDatabaseEvent event)
    {
    }

    private static UnsupportedOperationException unavailable(String what)
    {
        return new UnsupportedOperationException("[VssRestorer] SQL Server through VSS is only available on Windows: " + what);
    }

    public void execute()
    {
        throw unavailable("backup");
    }

    /** Applies the restored backup file onto the database files of parentPath. */
    public void restoreDatabase(String parentPath, String backupFile, File databaseFile)
    {
        throw unavailable(backupFile);
    }

    /** Restores the database of a staged download set. */
    public void restoreDatabase(DownloadFileSet item)
    {
        throw unavailable(item.getName());
    }

    public void updateStamp(String jobName, AbstractDestination destination, VSSDatabaseEvent event)
    {
        throw unavailable("backup stamp of " + jobName);
    }

    public IVSSBasic.BackupOption getBackupOption()
    {
        throw unavailable("backup option");
    }

    public void setBackupType(String type)
    {
        backupType = type;
    }

    public HashMap getComponentList()
    {
        throw unavailable("component list");
    }

    public void setLastBackupList(RemoteBDB lastBackupList)
    {
    }

    public MSSQLBackupManager getBackupManager()
    {
        return backupManager;
    }

    public void setBackupManager(MSSQLBackupManager backupManager)
    {
        this.backupManager = backupManager;
    }

    public String getComponentsXmlName()
    {
        return "components.xml";
    }

    public String getWritersXmlName()
    {
        return "writers.xml";
    }

    public IVSSBasic.Node getNode(String path, String defaultTargetPath)
    {
        throw unavailable("component " + path);
    }

    public ArrayList listFiles(String componentName)
    {
        throw unavailable("files of " + componentName);
    }

    public void saveComponentXml(String xmlName)
    {
        throw unavailable(xmlName);
    }

    public void saveWriterXml(String xmlName)
    {
        throw unavailable(xmlName);
    }

    /** Called after a run; there is nothing to release here. */
    public static void doNothing()
    {
    }

    /** The ext type of a SQL Server selection path (instance, system folder, database). */
    public static String getUploadType(String selectionPath, boolean isVirtual)
    {
        return MSSQLBackupManager.getMSQLUploadType(selectionPath, isVirtual);
    }
}

package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.util.Interruptible;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.ExchangeBackupSet;
import com.alrero.backupcmd.SqlBackupWriter;
import com.alrero.backupcmd.SqlUploadRequest;
import com.alrero.backupcmd.UploadRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The backup of a Microsoft Exchange Server set to one destination, of type DATABASE or LOG: the
 * set's handler (ExchangeBackupSet) takes the selected storage groups and databases from the
 * Exchange VSS writer, and their files, with the writer's component and writer descriptions, are
 * backed up under the database's path.
 */
final class ExchangeBackupManager extends AbstractBackupCmd implements Interruptible
{
    private final ExchangeBackupSet handler;
    private final HashMap fileMap = new HashMap();

    ExchangeBackupManager(Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId,
        CloudBackupSetCommand command, AbstractDestination destination) throws IOException
    {
        super(backupSet, jobId, jobType == null || "".equals(jobType) ? "DATABASE" : jobType, event, runId, command, destination);
        this.handler = (ExchangeBackupSet) callback;
        this.handler.setContext(workDir, System.currentTimeMillis(), dbEvent);
    }

    protected void checkBackupType()
    {
        if (!"DATABASE".equals(backupType) && !"LOG".equals(backupType))
            throw new RuntimeException("[ExchangeBackupManager.checkBackupType] Invalid backup type: " + backupType);
    }

    protected IVSSBasic.BackupOption getBackupOption()
    {
        return handler.getBackupOption();
    }

    protected void setBackupPath(String type)
    {
        handler.setBackupType(type);
    }

    protected ArrayList getBackupFileList(BackupSetType profile)
    {
        return new ArrayList(1);
    }

    protected void createBackupWriter(boolean startFromBeginning)
    {
        backupWriter = new SqlBackupWriter(projectInfo, currentBackupSet, lastBackupList, backupSetEvent, backupType, requestGenerator, workDir);
    }

    protected UploadRequest createUploader()
    {
        SqlUploadRequest request = new SqlUploadRequest(obcRes, currentBackupSet, backupSetEvent, destination, true, workDir);
        request.setFileMap(fileMap);
        return request;
    }

    /** Each database the writer offers and the set selects, with its files and the writer's descriptions. */
    protected void collectBackupFiles()
    {
        if (isInterrupted())
            return;
        File c = new File(workDir, "components.xml"), w = new File(workDir, "writers.xml");
        c.getParentFile().mkdirs();
        for (Iterator i = handler.getComponentList().values().iterator(); i.hasNext(); )
        {
            IVSSBasic.Node node = (IVSSBasic.Node) i.next();
            String path = node.getSelectionPath();
            dbEvent.fireStartBackupDatabaseEvent(path);
            ArrayList files = new ArrayList(handler.listFiles(path));
            if (files.isEmpty())
                continue;  // not selected
            putEntry(fileMap, "", createNodeEntry(path, node.getType(), path, node.generateXML()));
            for (Iterator f = files.iterator(); f.hasNext(); )
                putEntry(fileMap, path, (BackupFileLocal) f.next());
            handler.saveComponentXml(c.getAbsolutePath());
            handler.saveWriterXml(w.getAbsolutePath());
            putEntry(fileMap, path, createFileEntry(c, path + File.separator + c.getName(), c.getName()));
            putEntry(fileMap, path, createFileEntry(w, path + File.separator + w.getName(), w.getName()));
            dbEvent.fireEndBackupDatabaseEvent(path);
        }
    }

    protected void setVssBasic(IVSSBasic vss)
    {
        handler.setBackupManager((MSExchangeBackupManager) vss);
    }

    protected IVSSBasic getVssBasic()
    {
        return handler.getBackupManager();
    }

    public void interrupt()
    {
        backupSetEvent.fireInterruptedByUserEvent("");
    }
}

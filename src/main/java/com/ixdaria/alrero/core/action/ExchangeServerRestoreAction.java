/*
 * Restores Microsoft Exchange Server databases from backup, either as plain files or through the
 * Exchange VSS restore path. filterFiles first drops selected files that match mailbox database
 * upload paths. restoreDatabases then either restores every job entry as files, or reads the
 * database-level entries and handles each in turn. For each entry it downloads components.xml and
 * writers.xml into the profile's config directory and runs the download of the entry's children
 * between the helper's prepareRestore and completeRestore. The vssListener field turns helper
 * events into progress log lines and status updates; COM is initialised and the listener attached
 * only around the VSS path.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.alrero.backupcmd.CloudStorage;
import com.ixdaria.obx.core.backup.file.CloudFileException;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangePSManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.vssdatabase.VssDatabaseSet;
import com.ixdaria.afc.vssdatabase.VssListener;
import com.ixdaria.afc.vssdatabase.VssListenerAdapter;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obcs.AppSettings;
import com.ixdaria.obcs.ErrorMessages;
import com.ixdaria.obcs.ExchangeRestoreHelper;
import com.ixdaria.obcs.ExchangeRestoreLocation;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.InterruptEvent;
import com.ixdaria.obcs.OsEnvironment;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obx.core.profile.BackupProfile;
import com.ixdaria.obx.core.profile.JvProfile;
import com.ixdaria.obx.core.restore.RestoreJobListUtil;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obx.ui.AdvancedConfirmController;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Restore action for Microsoft Exchange Server databases.
 */
public class ExchangeServerRestoreAction extends GenericRestoreAction
{
    public ExchangeServerRestoreAction(UserProfile sqlServerProfile, String extOsType, OsEnvironment osEnv, JvProfile jvProfile, BackupProfile bProfile, AppSettings config, boolean enableConfirm, AdvancedConfirmController.OPTION defConfirmOpt, AdvancedConfirmController.OPTION defAfterAppActOpt, AdvancedConfirmController.OPTION defIfSysOverwriteOpt) throws Exception
    {
        super(sqlServerProfile, extOsType, osEnv, jvProfile, bProfile, config, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
    }

    /**
     * Drops every selected file whose path matches the upload path of a mailbox database
     * reported by the Exchange helper, logging it as not active.
     */
    @Override
    protected void filterFiles()
    {
        // This holds the kept RestoreFile entries and replaces the profile's restore selection at
        // the end.
        ArrayList files = new ArrayList();
        RestoreLocation restoreLoc = restoreContext.getRestoreLocation();
        // A location that is not an ExchangeRestoreLocation is passed as null, and empty strings
        // go where restoreDatabases passes the config directory path.
        ExchangeRestoreHelper exchHelper = new ExchangeRestoreHelper(restoreContext.profile, restoreLoc instanceof ExchangeRestoreLocation ? (ExchangeRestoreLocation) restoreLoc : null, "", "");
        ArrayList dbList = exchHelper.getMailboxDatabases();

        // Each selected file is checked against every mailbox database, so the work grows with
        // files times databases.
        for (RestoreFile file : listRestoreFiles(restoreContext.profile.getRestoreFiles()))
        {
            boolean isActive = true;
            for (Iterator itr = dbList.iterator(); itr.hasNext();)
            {
                MSExchangePSManager.MailboxDatabaseNode database = (MSExchangePSManager.MailboxDatabaseNode) itr.next();

                String _dbUniqueName = database.getUploadPath();
                // The match is exact and case-sensitive String.equals, so a path that differs only
                // in letter case or separators is kept.
                if (file.getFullPath().equals(_dbUniqueName))
                {
                    isActive = false;
                    break;
                }
            }

            if (isActive)
            {
                files.add(file);
            }
            else
            {
                // The log line is the localised DATABASE_NOT_ACTIVE message filled with the
                // display name and this machine's host name.
                String name = FileUtil.toDisplayName(file.getName());
                String msg = ErrorMessages.INSTANCE.getMessage("DATABASE_NOT_ACTIVE", settings.getLanguage(), new Object[] {
                        name, GlobalConfig.getHostName() });
                restoreContext.progressLog.info(msg);

            }
        }

        // Later restore steps see only the kept files; if every file matched a database, the
        // selection becomes empty.
        restoreContext.profile.setRestoreFiles(files);
    }

    /**
     * @param jobListUtil The source for job list
     * @throws Exception
     */
    @Override
    protected void restoreDatabases(RestoreJobListUtil jobListUtil) throws Exception
    {
        // The cast is unconditional, so this path requires an ExchangeRestoreLocation; any other
        // location type throws ClassCastException.
        ExchangeRestoreLocation restoreLoc = (ExchangeRestoreLocation) restoreContext.getRestoreLocation();
        // File-only restore skips the config files, COM and the VSS helper, and restores every job
        // entry as an ordinary file through restoreAll.
        if (restoreLoc.isFileOnlyRestore())
        {
            restoreAll(jobListUtil);
        }
        else
        {
            // Database-level entries are read into memory first because readDatabaseList closes
            // the job list, which the loop then reuses for child queries.
            DatabaseList configFileList = readDatabaseList(jobListUtil);

            File configPath = restoreContext.profile.getConfigDir();
            // The config directory must exist before the helper receives its path and before
            // components.xml and writers.xml are downloaded into it.
            if (!configPath.exists())
            {
                FileUtil.mkdirs(configPath);
            }

            // Initialize session
            comHelper.CoInitializeEx(0);

            // The nested try blocks undo setup in reverse order: the listener is removed and then
            // COM is uninitialised, even when a database fails.
            try
            {
                ExchangeRestoreHelper exchHelper = new ExchangeRestoreHelper(restoreContext.profile, restoreLoc, configPath.getAbsolutePath(), "");

                exchHelper.addListener(vssListener);
                try
                {
                    ArrayList backupFileList = configFileList.getFiles();

                    for (Iterator itr = backupFileList.iterator(); itr.hasNext();)
                    {
                        BackupFile configFile = (BackupFile) itr.next();
                        // In a multi-host backup set each database entry is read from the cloud of
                        // the host that owns it; otherwise the profile's single cloud is used.
                        CloudFileIndex cloud = restoreContext.profile.getBackupSet().isMultipleHostBackupSet() ? restoreContext.profile.getCloud().getHostCloud(configFile) : restoreContext.profile.getCloud();

                        // find and restore config file components.xml
                        final String components = configFile.getFullPath() + "\\" + "components.xml";
                        final String writers = "writers.xml";

                        // The VSS database set, built from the entry's extended type, names and
                        // permission, supplies the database list and writer descriptors used for
                        // redirects.
                        VssDatabaseSet vssHandler = new VssDatabaseSet(configFile.getExtType(), configFile.getName(), configFile.getDisplayName(), configFile.getFilePermission());

                        ArrayList databases = vssHandler.getDatabases();
                        ArrayList writerList = vssHandler.getDescriptors();

                        // Only redirect restores register this entry's writers and databases with
                        // the location, keyed by the entry's display name.
                        if (restoreLoc.isRedirectRestore())
                        {
                            restoreLoc.addRedirect(configFile.getDisplayName(), writerList, databases);
                        }
                        BackupFile compFile = getBackupFile(cloud, restoreContext.profile.getBackupSetId(), components);
                        // The output path is worked out before the download; because the path ends
                        // in components.xml, getOutputFile sends the file to the config directory.
                        File componentXmlFile = getOutputFile(restoreLoc, compFile);
                        // If getBackupFile found no entry, getOutputFile above has already thrown
                        // a RuntimeException, so restoreConfigFile never gets a null file.
                        restoreConfigFile(compFile);

                        // Both XML files sit under the entry's full path joined with a backslash,
                        // e.g. an entry path P gives P\components.xml and P\writers.xml.
                        BackupFile _writersFile = getBackupFile(cloud, restoreContext.profile.getBackupSetId(), configFile.getFullPath() + "\\" + writers);
                        File writersXmlFile = getOutputFile(restoreLoc, _writersFile);
                        restoreConfigFile(_writersFile);

                        // Both XML files must exist after download; a missing one throws
                        // IOException, which ends the loop, so later database entries are not
                        // restored.
                        if (componentXmlFile.exists() && writersXmlFile.exists())
                        {
                            // The map returned by prepareRestore is kept so the finally block can
                            // hand it to completeRestore.
                            HashMap mapDBFiles = exchHelper.prepareRestore(configFile, restoreContext, componentXmlFile.getAbsolutePath(), writersXmlFile.getAbsolutePath());
                            // The file set fixes its cloud from this database entry, so child
                            // files come from the same host cloud as the config files.
                            CloudRestoreFileSet fileSet = new CloudRestoreFileSet(this, configFile);
                            try
                            {
                                // This re-queries the job list for the entry's children, reusing
                                // the list that readDatabaseList or the previous iteration closed.
                                jobListUtil.queryChildren(configFile, -1);
                                try
                                {
                                    restoreJobList(jobListUtil, fileSet);
                                }
                                finally
                                {
                                    jobListUtil.close();
                                }
                            }
                            finally
                            {
                                // completeRestore and the deletion of both temporary XML files run
                                // even when the download of the children fails.
                                fileSet.close();
                                exchHelper.completeRestore(configFile, mapDBFiles);
                                componentXmlFile.delete();
                                writersXmlFile.delete();
                            }
                        }
                        else
                        {
                            throw new IOException("Config file not exist");
                        }
                    }
                }
                finally
                {
                    exchHelper.removeListener(vssListener);
                }
            }
            finally
            {
                // CoInitializeEx runs before the try, so if it throws, CoUninitialize is not
                // called.
                comHelper.CoUninitialize();
            }
        }
    }

    /**
     * Collects the current job's database-level entries, at the level MSExchangeBackupManager
     * gives for the job id, and closes the job list even if iteration throws.
     */
    private DatabaseList readDatabaseList(RestoreJobListUtil jobListUtil) throws SQLException
    {
        String jobId = restoreContext.profile.getJobId();
        DatabaseList configFileList = new DatabaseList(jobId);

        jobListUtil.query(MSExchangeBackupManager.getDatabaseLevel(jobId));

        try
        {
            while (jobListUtil.hasNext())
            {
                BackupFile configFile = jobListUtil.next();
                configFileList.add(configFile);
            }
        }
        finally
        {
            jobListUtil.close();
        }

        return configFileList;
    }

    /**
     * Default restores use the base download set. Other restores write to the path from
     * getOutputFile: database files go to the directory ExchangeRestoreHelper picks for the
     * location, and the two XML files go to the config directory.
     */
    @Override
    protected RestoreFileSet createDownloadFileSet(BackupFile backupFile, boolean versionControl)
    {
        if (isDefaultRestore())
        {
            return super.createDownloadFileSet(backupFile, versionControl);
        }

        String fileName = backupFile.getDisplayName();
        // Non-default restores require an ExchangeRestoreLocation; the cast throws for any other
        // type.
        File destFile = getOutputFile((ExchangeRestoreLocation) restoreContext.getRestoreLocation(), backupFile);

        // The download reads from the profile's main cloud storage, and the entry's display name
        // is used as the job's file name.
        return toDownloadJob(DownloadFileSet.getInstance(restoreContext.profile.getCloud().getStorage(), new RestoreFile(backupFile), versionControl), destFile, fileName, null, null);
    }

    /**
     * A path ending in writers.xml or components.xml maps to the config directory, e.g.
     * P\writers.xml becomes configDir/writers.xml. Any other entry goes into the helper's output
     * directory for its name. A null entry throws RuntimeException.
     */
    private File getOutputFile(ExchangeRestoreLocation restoreLoc, BackupFile filefromCloud)
    {
        if (filefromCloud == null)
        {
            throw new RuntimeException("[RestoreExchangeCmd.getOutputFile] BackupFile is null");
        }
        else
        {
            if (filefromCloud.getFullPath().endsWith("components.xml") || filefromCloud.getFullPath().endsWith("writers.xml"))
            {
                File configPath = restoreContext.profile.getConfigDir();
                return new File(configPath, filefromCloud.getName());
            }
            return new File(ExchangeRestoreHelper.getOutputDir(restoreLoc, filefromCloud.getName()), filefromCloud.getName());
        }
    }

    /**
     * Each config file gets its own file set bound to that file's cloud, and the set is closed
     * whether or not restoreFile succeeds.
     */
    private void restoreConfigFile(BackupFile compFile) throws Exception
    {
        CloudRestoreFileSet fileSet = new CloudRestoreFileSet(this, compFile);
        try
        {
            restoreFile(fileSet, compFile);
        }
        finally
        {
            fileSet.close();
        }
    }

    /**
     * The lookup uses the backup set id and full path in the storage of the given cloud, which
     * restoreDatabases picks per host.
     */
    private BackupFile getBackupFile(CloudFileIndex cloud, String bp, String fullPath) throws CloudFileException
    {
        CloudStorage cloudStorage = cloud.getStorage();
        return cloudStorage.getFile(bp, fullPath);
    }

    /**
     * Takes events from the helper during the VSS restore and writes each one both to the progress
     * log and to the status line, always with -1 as the last status argument.
     */
    private VssListener vssListener = new VssListenerAdapter()
    {
        @Override
        public void onInfo(InterruptEvent e)
        {
            restoreContext.progressLog.info(e.toString());
            restoreContext.progressLog.updateStatus(e.toString(), "", -1);
        }

        @Override
        public void onWarning(InterruptEvent e)
        {
            restoreContext.progressLog.warn(e.toString());
            restoreContext.progressLog.updateStatus(e.toString(), "", -1);
        }

        @Override
        public void onError(InterruptEvent e)
        {
            // Error events are localised by using the event text as a resource key, while info and
            // warning events log the text as is.
            String msg = ObcRes.INSTANCE.getMessage(e.toString());
            restoreContext.progressLog.error(msg);
            restoreContext.progressLog.updateStatus(msg, "", -1);
        }

        //      Start restore database
        @Override
        public void onStartRestoreDatabase(InterruptEvent e)
        {
            // Each database event builds an action label from a resource key and logs it with the
            // quoted event text. For event text DB1, the log gets the label plus "DB1", while the
            // status line shows the label and DB1 as separate fields.
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("BS_START_RESTORE_EXCHANGE_DATABASE"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // End restore database
        @Override
        public void onEndRestoreDatabase(InterruptEvent e)
        {
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("BS_END_RESTORE_EXCHANGE_DATABASE"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // Start unmount database
        @Override
        public void onDismountDatabase(InterruptEvent e)
        {
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("BS_DISMOUNT_EXCHANGE_DATABASE"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // Start mount database
        @Override
        public void onMountDatabase(InterruptEvent e)
        {
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("BS_MOUNT_EXCHANGE_DATABASE"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // Update restore file for database
        @Override
        public void onRestoreToDatabase(InterruptEvent e)
        {
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("BS_RESTORE_TO_EXCHANGE_DATABASE"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // Suspend database
        @Override
        public void onSuspendDatabase(InterruptEvent e)
        {
            // Suspend, resume and update events use resource keys without the BS_ prefix but
            // follow the same label-and-quoted-text pattern.
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("SUSPEND_DATABASE"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // Resume database
        @Override
        public void onResumeDatabase(InterruptEvent e)
        {
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("RESUME_DATABASE"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // Update database
        @Override
        public void onUpdateDatabase(InterruptEvent e)
        {
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("UPDATE_DATABASE"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // Start Restore Storage Group
        @Override
        public void onStartRestoreStorageGroup(InterruptEvent e)
        {
            // Storage group events follow the database event pattern with storage-group resource
            // keys.
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("BS_START_RESTORE_MSEXCHANGE_STORAGE_GROUP"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // End Restore Storage Group
        @Override
        public void onEndRestoreStorageGroup(InterruptEvent e)
        {
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("BS_END_RESTORE_MSEXCHANGE_STORAGE_GROUP"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }

        // Restore data into storage group
        @Override
        public void onRestoreFileToStorageGroup(InterruptEvent e)
        {
            String action = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ObcRes.INSTANCE.getMessage("BS_RESTORE_FILE_TO_STORAGE_GROUP"));
            String msgType = e.toString();
            String msg = ErrorMessages.INSTANCE.getMessage("BS_GENERAL_MSG", action, "\"" + msgType + "\"");

            restoreContext.progressLog.info(msg);
            restoreContext.progressLog.updateStatus(action, msgType, -1);
        }
    };

    /**
     * Restore all the databases from a backup set.
     * 
     * @param jobListUtil The source for job list
     * @throws Exception In case any exception happened.
     */
    protected void restoreAll(RestoreJobListUtil jobListUtil) throws Exception
    {
        // Queries every job entry and uses one file set with no fixed backup file, so in
        // multi-host sets each file's host cloud is looked up as it is read.
        jobListUtil.queryAll();
        try
        {
            CloudRestoreFileSet fileSet = new CloudRestoreFileSet(this);
            try
            {
                // The file set is closed before the job list, the reverse of the order they were
                // opened in.
                restoreJobList(jobListUtil, fileSet);
            }
            finally
            {
                fileSet.close();
            }
        }
        finally
        {
            jobListUtil.close();
        }
    }
}

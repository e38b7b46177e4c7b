/*
 * Base Lotus backup command that accepts only the "DATABASE" type. All destination commands of one
 * job share a BackupJobConfig, and initialize and uninitialize lock on it. They do their spool
 * work only when enterDestination or leaveDestination returns true. getState creates the
 * LotusFilePermissions state once and stores it as shared data, and validateDestination loads it
 * into spoolState. initialize then empties the spool directory, prepares the Lotus backup set,
 * writes root info into the state and removes old logs. createTask hands the spool directory and
 * state to the collector, and subclasses change the steps through the protected hooks.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class LotusNotesBackupCmd extends BackupFileCmd implements com.ixdaria.afc.util.Interruptible {

    protected File spoolDir = null;
    /**
     * Null until validateDestination succeeds; it is the shared state object handed to the task
     * and filled in initialize.
     */
    protected volatile LotusFilePermissions spoolState = null;
    protected com.ixdaria.obc.core.bset.file.FileAccessor fileAccessor = null;
    // the job's config under the name the Lotus steps read it (the other values: BackupFileCmd's)
    protected final BackupJobConfig sharedJobState;

    /**
     * A null or empty type becomes "DATABASE"; the spool directory is <working dir>/<set
     * ID>/SpoolArea, for example /w/123/SpoolArea for working dir /w and ID 123.
     */
    public LotusNotesBackupCmd(com.ixdaria.obc.core.bset.file.FileAccessor fileAcc, BackupSet bset, String dest_unused, String backupType, BackupSetEvent event, String ownerId, BackupJobConfig sett, AbstractDestination destination) throws IOException
    {
        super(bset, dest_unused, backupType != null && !"".equals(backupType) ? backupType
                                                                                 : "DATABASE", event, ownerId, sett, destination);

        fileAccessor = fileAcc;
        sharedJobState = sett;
        // init spool directory
        File bsetIdDir = new File(bset.getWorkingDir(), bset.getID());
        spoolDir = new File(bsetIdDir, "SpoolArea");
    }

    protected void prepare() {
        // Any type other than "DATABASE" stops the command with a RuntimeException.
        if (!"DATABASE".equals(backupType)) {
            throw new RuntimeException(new StringBuffer("[BackupLotusNotesCmd.checkBackupType] Invalid backup type: ").append(backupType).toString());
        }
    }

    protected void initHandler(boolean isMultiThread) {
        fileHandler = new LotusFileBackup(profile, backupSet, backupContext, backupEvent, backupType, true, backupEngine, tempDir);
    }

    protected boolean validateDestination() {
        boolean result = super.validateDestination();

        if (result) {
            // The state is loaded only after a successful validation.
            spoolState = getState();
        }

        return result;
    }

    protected final ArrayList createFileList(BackupSet bset) {
        // Always an empty list; no files of the set are listed here.
        return new ArrayList(1);
    }

    protected final BackupFileCollector createTask() {
        return new LotusNotesBackupTask(messages, backupSet, backupEvent, backupJob, true, tempDir, spoolDir, spoolState);
    }

    protected LotusBackupSetBase ensureLicense() {
        // Reuses the accessor when it is a LotusBackup; otherwise each call builds a new one on
        // the spool directory.
        if (fileAccessor instanceof LotusBackup) {
            return (LotusBackup) fileAccessor;
        }
        else {
            return new LotusBackup(spoolDir.getAbsolutePath(), backupJob, backupSet, backupEvent);
        }
    }

    protected final void initialize() {
        // Locking on the shared config serializes spool setup across the destination commands of
        // one job.
        synchronized (sharedJobState) {
            // When enterDestination returns false, this command skips the whole setup.
            if (!sharedJobState.enterDestination(destination.getId())) {
                return;
            }

            // clean spool dir
            if (spoolDir != null) {
                // Deleting and recreating the directory leaves the spool empty before the backup
                // set is prepared.
                if (spoolDir.exists()) {
                    PathUtil.delete(spoolDir);
                }
                spoolDir.mkdirs();
            }

            LotusBackupSetBase lotusFile = ensureLicense();

            lotusFile.logEvent(spoolDir.getAbsolutePath(), backupJob, backupEvent);

            // When interrupted, both the set preparation and the root info are skipped, but old
            // logs are still removed below.
            if (!isInterrupted()) {
                try {
                    if (BackupOptions.fileAccessFullPermission) {
                        // init runs only with full file-access permission.
                        lotusFile.init(spoolDir.getPath());
                    }

                    // init backup set
                    boolean isBackupDatabase = prepareBackupSet();
                    lotusFile.initBackupSet(backupSet, isBackupDatabase);
                }
                catch (LotusExpt e) {
                    // Lotus errors are logged to both error logs and setup goes on to the root
                    // info.
                    backupEvent.fireLogErrorEvent(e.getMessage());
                    backupEvent.fireLogLocalErrorEvent(e.getMessage());
                }

                try {
                    String bsetName = getBackupId(lotusFile);

                    if (bsetName != null) {
                        // The backup ID is parsed as yyyy-MM-dd-HH-mm-ss and becomes epoch
                        // milliseconds plus one second; a parsed time of T ms gives "T+1000", used
                        // for both name arguments. Any exception here is printed and the root info
                        // is not set.
                        Date pickupDate = DateTimeUtil.parse(bsetName, "yyyy-MM-dd-HH-mm-ss");
                        bsetName = String.valueOf(pickupDate.getTime() + 1000);
                    }

                    spoolState.setRootInfo(getNotesIniPath(), lotusFile.getDataDir(), getSourcePath(lotusFile), bsetName, bsetName, lotusFile.getFileMap(), lotusFile.getFileList());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // remove old logs
            removeOldLogs(lotusFile);
        }
    }

    protected final void uninitialize() {
        synchronized (sharedJobState) {
            // Only the call for which leaveDestination returns true cleans up.
            if (!sharedJobState.leaveDestination(destination.getId())) {
                return;
            }

            // delete temp spool dir
            if (spoolDir != null && backupSet.isDeleteTempFile()) {
                // Deletes the spool only when the set asks for temp files to be removed, then
                // reports the path through a file event with size -1 and the local, server and
                // destination logs.
                PathUtil.delete(spoolDir);
                String secondMsg = messages.getMessage("BS_DELETE_TEMP_FILE");
                String fillerMsg = spoolDir.getAbsolutePath();
                String displayMsg = messages.getMessage("BS_GENERAL_MSG", secondMsg, fillerMsg);
                com.ixdaria.afc.event.FileEvent fileEvent = new com.ixdaria.afc.event.FileEvent();
                fileEvent.message = displayMsg;
                fileEvent.path = spoolDir.getAbsolutePath();
                fileEvent.fileSize = -1;
                backupEvent.fireLogBackupEvent(fileEvent);
                backupEvent.fireLogLocalInfoEvent(displayMsg);
                backupEvent.fireLogServerInfoEvent(displayMsg);
                logAllDestinationInfo((Object) displayMsg);
            }
        }
    }

    protected final boolean isInterrupted() {
        return isCancelled();
    }

    protected void removeOldLogs(LotusBackupSetBase bbset) {
        // remove old logs
        LotusUtils.logRunning("Remove old logs");
        bbset.setLogSequence(backupJob);
    }

    protected boolean prepareBackupSet() {
        LotusUtils.logRunning("Backup database");
        return true;
    }

    protected String getNotesIniPath() {
        return backupSet.getLotusNotesNotesIniPath();
    }

    protected String getSourcePath(LotusBackupSetBase bbset) {
        return null;
    }

    protected String getBackupId(LotusBackupSetBase bbset) {
        return null;
    }

    private LotusFilePermissions getState() {
        LotusFilePermissions result = null;
        synchronized (sharedJobState) {
            // The check and the creation happen under one lock, so one state is created and then
            // shared.
            result = (LotusFilePermissions) sharedJobState.getSharedData();
            
            if (result == null) {
                result = createState(sharedJobState.getBackupSetRefs());
                sharedJobState.setSharedData(result);
            }
        }

        return result;
    }

    protected LotusFilePermissions createState(ArrayList<BackupSetRef> bsetRefs) {
        // Starts as a new state; the Domino subclass may mark it ready.
        LotusFilePermissions state = new LotusFilePermissions();
        return state;
    }

}

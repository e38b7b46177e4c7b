/*
 * Backs up Exchange data through a MAPI backup manager, with the type fixed to "FILE".
 * startSession builds a MapiProfile after the base session starts, and the engine and handler
 * receive the manager and that profile; the task receives the manager and the spool directory.
 * endSession logs an info line for each selected database that is not active or has an unknown
 * status, and for each selected public folder that is not active, before the base endSession runs.
 * Spool initialize and uninitialize and end-of-backup logging do nothing, and cleanup wraps the
 * base cleanup in the manager's thread COM init and term.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExchangePSManager;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class MapiExchangeBackupCmd extends BackupFileCmd implements com.ixdaria.afc.util.Interruptible {

    private MAPIExMessageBackupManager mapiBackupManager;
    private com.ixdaria.obc.core.profile.MapiProfile mapiProfile;
    private File spoolDir;

    public MapiExchangeBackupCmd(BackupSet bset, String dest_unused, BackupSetEvent event, String ownerId, BackupJobConfig sett, AbstractDestination destination, MAPIExMessageBackupManager mapiMgr) throws IOException
    {
        super(bset, dest_unused, "FILE", event, ownerId, sett, destination);

        // A null manager stops construction with a RuntimeException.
        if (mapiMgr == null)
            throw new RuntimeException("BackupMapiCmd." + "MAPIExMessageBackupManager" + " is NULL"); 

        // init spool directory
        File bsetIdDir = new File(tempDir, bset.getID());
        // The spool lives under the temp directory: <tempDir>/<set ID>/SpoolArea.
        spoolDir = new File(bsetIdDir, "SpoolArea");

        // Setup mapi backup manager
        mapiBackupManager = mapiMgr;
    }

    protected void prepare() {
    }

    protected void createBackupEngine() {
        // mapiProfile is passed as it is at this moment; it stays null until startSession sets it.
        backupEngine = new com.ixdaria.obc.core.bset.file.MapiBackupEngine(backupEvent, backupSet, engineOptions, engineSettings, profile, engineStats, engineListener, mapiBackupManager, mapiProfile, tempDir);
    }

    protected void initHandler(boolean isMultiThread) {
        fileHandler = new MapiFileBackup(profile, backupSet, backupContext, backupEvent, backupEngine, mapiBackupManager, mapiProfile, tempDir);
    }

    /**
     * SneakyThrows lets the checked IOException below leave a method that does not declare it.
     */
    @SneakyThrows
    protected synchronized void startSession() {
        super.startSession();

        try {
            // Build the MAPI profile for this backup set
            mapiProfile = new com.ixdaria.obc.core.profile.MapiProfile(profile, backupSet, mapiBackupManager);
        }
        catch (Exception ex) {
            String displayMsg = messages.getMessage("MAPI_UNEXPECTED_EXCEPTION");
            // Any failure to build the profile is rethrown with the localized message and the
            // original cause.
            throw new IOException(displayMsg, ex);
        }
    }

    protected synchronized void endSession() {
        ArrayList<String> filteredList;

        /**
         * Check non-active and unknown databases
         */
        filteredList = filterSelectedPaths(mapiBackupManager.getNonActiveDatabases());
        String secondMsg = null;
        for (Iterator<String> it = filteredList.iterator(); it.hasNext();) {
            String path = (String) it.next();

            secondMsg = messages.getMessage("DATABASE_NOT_ACTIVE", path, BackupOptions.getAppName());
            backupEvent.fireLogInfoEvent(secondMsg);

        }

        // Databases of unknown status are reported with the same not-active message.
        filteredList = filterSelectedPaths(mapiBackupManager.getUnknownStatusDatabases());
        
        for (Iterator<String> it = filteredList.iterator(); it.hasNext();) {
            String path = (String) it.next();

            secondMsg = messages.getMessage("DATABASE_NOT_ACTIVE", path, BackupOptions.getAppName());
            backupEvent.fireLogInfoEvent(secondMsg);

        }
        
        /**
         * Check non-active public folder
         */
        ArrayList pfList = mapiBackupManager.getNonActivePublicFolder();

        filteredList = new ArrayList<String>();
        MAPINodes.PublicFolderNode pfNode;
        String pfPath;
        // Public folders are filtered here because filterSelectedPaths takes only mailbox database
        // nodes.
        for (Iterator<MAPINodes.PublicFolderNode> it = pfList.iterator(); it.hasNext();) {
            pfNode = (MAPINodes.PublicFolderNode) it.next();
            pfPath = pfNode.getPath();

            if (backupSet.isSelected(pfPath)) {
                filteredList.add(pfPath);
            }

        }

        for (Iterator<String> it = filteredList.iterator(); it.hasNext();) {
            String path = (String) it.next();

            secondMsg = messages.getMessage("PUBLIC_FOLDER_NOT_ACTIVE", path, BackupOptions.getAppName());
            backupEvent.fireLogInfoEvent(secondMsg);

        }
        
        // Called after all warnings are logged.
        super.endSession();
    }

    protected final BackupFileCollector createTask() {
        return new MapiBackupTask(messages, backupSet, backupEvent, backupJob, true, mapiBackupManager, tempDir, spoolDir);
    }

    protected final void logBackupEnd() {
    }

    protected final ArrayList createFileList(BackupSet bset) {
        return new ArrayList(1);
    }

    /**
     * Keeps the upload path of each node whose path is selected, in input order; an empty input
     * gives an empty list.
     */
    private ArrayList<String> filterSelectedPaths(ArrayList<MSExchangePSManager.MailboxDatabaseNode> dbList) {
        ArrayList<String> filteredList = new ArrayList<String>();
        MSExchangePSManager.MailboxDatabaseNode dbNode = null;
        String path = null;

        for (Iterator<MSExchangePSManager.MailboxDatabaseNode> it = dbList.iterator(); it.hasNext();) {
            dbNode = (MSExchangePSManager.MailboxDatabaseNode) it.next();
            path = dbNode.getUploadPath();

            if (backupSet.isSelected(path)) {
                filteredList.add(path);
            }
        }

        return filteredList;
    }

    protected final void initialize() {
        // Override to do nothing
    }

    protected final void uninitialize() {
        // Override to do nothing
    }

    public final void cleanup() {
        if (mapiBackupManager != null) {
            // COM is set up on this thread before the base cleanup, and termThreadCOM runs in
            // finally even if that cleanup throws.
            mapiBackupManager.initThreadCOM();
        }

        try {
            super.cleanup();
        }
        finally {
            if (mapiBackupManager != null) {
                mapiBackupManager.termThreadCOM();
            }
        }
    }

}

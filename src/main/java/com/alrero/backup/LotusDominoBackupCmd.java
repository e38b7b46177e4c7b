/*
 * Runs a Lotus Domino backup on top of the Lotus Notes command and accepts a "DATABASE" or "LOG"
 * type, with "DATABASE" as the default. For a non-DATABASE run, createState checks each
 * destination's latest backup job. The shared state stays not ready if the destination has no
 * jobs, if its latest job report is not successful, or if the DBID/DBIID signatures stored there
 * differ from those of the databases on disk; otherwise the state is marked ready. That ready flag
 * then decides prepareBackupSet (logs only, or databases and logs) and removeOldLogs. It also
 * decides forceFullBackup, which switches a not-ready run to DATABASE and logs why, using
 * latestJobSuccessful and databaseUpdated as left by the last check.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class LotusDominoBackupCmd extends LotusNotesBackupCmd {

    /**
     * Outcome of the report check for the latest destination examined; createState resets it to
     * true before the checks, and forceFullBackup reads it to pick the reason message.
     */
    private boolean latestJobSuccessful = true;
    /**
     * True only when a signature comparison found a difference; it is not set when the check
     * returns early for missing jobs or a failed job.
     */
    private boolean databaseUpdated = false;
    /**
     * Filled by the first disk scan in isDatabaseChanged and reused for the later destinations of
     * the same createState call; createState sets it back to null so each new state rescans the
     * disk.
     */
    private Map<File, String> fileSignatures = null;  // Map of Lotus database file and the DBID/DBIID

    /**
     * A null or empty type becomes "DATABASE" before it reaches the superclass.
     */
    public LotusDominoBackupCmd(com.ixdaria.obc.core.bset.file.FileAccessor fileAcc, BackupSet bset, String allFilter, String backupType, BackupSetEvent event, String ownerId, BackupJobConfig sett, AbstractDestination destination) throws IOException {
        super(fileAcc, bset, allFilter, backupType != null && !"".equals(backupType) ? backupType
                                                              : "DATABASE", event, ownerId, sett, destination);

    }

    protected void prepare() {
        // Any type other than the two accepted ones stops the command with a RuntimeException.
        if (!"DATABASE".equals(backupType) && !"LOG".equals(backupType)) {
            throw new RuntimeException(new StringBuffer("[BackupLotusDominoCmd.checkBackupType] Invalid backup type: ").append(backupType).toString());
        }
    }

    protected void initHandler(boolean isMultiThread) {
        // The handler gets the current type; forceFullBackup later updates it through setType when
        // it switches to DATABASE.
        fileHandler = new DominoFileBackup(profile, backupSet, backupContext, backupEvent, backupType, true, backupEngine, tempDir);
    }

    protected void endBackup() {
        super.endBackup();

        // Runs only with full file-access permission: it creates the IPC directory if needed and
        // sets it recursively to 777, then creates the running IPC file if needed and sets it to
        // 666; waitFor makes each chmod finish before the next step, and any failure is swallowed
        // so the end of the backup goes on.
        if (BackupOptions.fileAccessFullPermission) {
            try {
                File file = backupSet.getIpcDir();
                File file2 = backupSet.getRunningIpcFile();
                if (!file.exists()) {
                    PathUtil.createDir(file, true);
                }

                String cmd[] = new String[] {"/bin/chmod", "-R", "777", file.getAbsolutePath()};
                Process process = Runtime.getRuntime().exec(cmd);
                process.waitFor();

                if (!file2.exists()) {
                    file2.createNewFile();
                }

                String cmd2[] = new String[] {"/bin/chmod", "-R", "666", file2.getAbsolutePath()};
                Process process2 = Runtime.getRuntime().exec(cmd2);
                process2.waitFor();
            }
            catch (Exception e) {
                // ignore any pre-caution codes
            }
        }
    }

    protected boolean validateDestination() {
        // The superclass loads the shared spoolState when validation succeeds.
        boolean result = super.validateDestination();

        if (result) {
            LotusFilePermissions state = spoolState;
        }

        return result;
    }

    protected LotusBackupSetBase ensureLicense() {
        // Reuses the accessor when it is already a DominoBackupSet; otherwise each call builds a
        // new DominoBackupSet on the spool directory.
        if (fileAccessor instanceof DominoBackupSet) {
            return (DominoBackupSet) fileAccessor;
        }
        else {
            return new DominoBackupSet(spoolDir.getAbsolutePath(), backupJob, backupSet, backupEvent);
        }
    }

    protected void removeOldLogs(LotusBackupSetBase bbset) {
        // A ready state means a logs-only run, so the log sequence is left alone; otherwise the
        // superclass sets it from the current job.
        if (spoolState.isReady()) {
            // nothing to remove in this state
        }
        else {
            super.removeOldLogs(bbset);
        }
    }

    protected boolean prepareBackupSet() {
        // True (back up databases as well) whenever the shared state is not ready; initialize
        // passes this value to initBackupSet.
        boolean isBackupDatabase = !spoolState.isReady() ? true : false;
        if (isBackupDatabase) {
            LotusUtils.logRunning("Backup database and logs");
        }
        else {
            LotusUtils.logRunning("Backup logs");
        }
        return isBackupDatabase;
    }

    protected String getNotesIniPath() {
        return this.backupSet.getLotusDominoNotesIniPath();
    }

    protected String getSourcePath(LotusBackupSetBase bbset) {
        return bbset.getRelativePath();
    }

    protected String getBackupId(LotusBackupSetBase bbset) {
        return bbset.getDisplayName();
    }

    protected LotusFilePermissions createState(ArrayList<BackupSetRef> bsetRefs) {
        LotusFilePermissions result = super.createState(bsetRefs);

        // Mark ready only for a non-'DATABASE' backup where no destination
        // needs the databases to be backed up again

        boolean isFilePackingNeeded = !"DATABASE".equals(backupType);

        if (isFilePackingNeeded) {
            // Clearing these before the loop keeps results of an earlier state creation out of
            // this one; a null cache forces one fresh disk scan, which the later destinations
            // reuse.
            latestJobSuccessful = true;
            fileSignatures = null;

            for (Iterator it = bsetRefs.iterator(); it.hasNext(); ) {
                BackupSetRef bsref = (BackupSetRef) it.next();
                // Stops at the first destination that needs a database backup, so the flags then
                // describe that destination.
                if (isDatabaseChanged(bsref.getDestination())) {
                    isFilePackingNeeded = false;
                    break;
                }
            }
        }

        if (isFilePackingNeeded) {
            // Reached only when every destination's latest job succeeded and its stored signatures
            // match the disk.
            result.markReady();
        }

        return result;
    }

    /**
     * Looks up the report for this set, the restore set's current job and its destination; a
     * missing report or any exception counts as not successful.
     */
    private boolean isJobSuccessful(RestoreSet rset) {
        boolean result = false;

        try {
            com.alrero.backupcmd.BackupRecord manager = reportManager.getReport(backupSet.getID(), rset.getCurrentJob(), rset.getDestinationId());
            if (manager != null && manager.isSuccessful()) {
                result = true;
            }
        }
        catch (Exception e) {
            // ignore any pre-caution code
        }

        return result;
    }

    /**
     * Returns true when the destination needs the databases backed up again: when it has no jobs,
     * when its latest job was not successful, or when its stored signatures differ from those on
     * disk.
     */
    private boolean isDatabaseChanged(AbstractDestination destination) {
        // A RestoreSet is opened for each destination and closed in the finally block; exceptions
        // from the listing itself are not caught here and reach createState after the close.
        RestoreSet rset = new RestoreSet(profile, new com.ixdaria.obc.core.rset.file.BackupSetInfo(backupSet.getID(), backupSet.getName(), backupSet.getType(), null), destination.getId());
        boolean result = false;

        try {
            ArrayList<String> backupJobs = new ArrayList<String>();

            Collection dateList = null;
            com.ixdaria.obc.core.bset.file.CloudFileIndex vbdb = rset.getConnection();
            dateList = vbdb.getOperations().getBackupJobs();
            if (dateList != null && dateList.size() > 0) {
                backupJobs.addAll(dateList);
            }

            // Sort the collection from the earliest to the latest.

            Collections.sort(backupJobs, new Comparator() {
                // Strings compare in natural order and anything else compares equal, so for jobs
                // ["B", "A"] the list becomes ["A", "B"] and "B" is picked below.
                public int compare(Object a, Object b) {
                    int result = 0;
                    try {
                        if (!(a instanceof String) || !(b instanceof String)) return result;
                        String pa = (String) a;
                        String pb = (String) b;
                        result = pa.compareTo(pb);
                    }
                    catch (Exception e) {
                    }
                    return result;
                }
            });

            // Invoke setCurrentJob only if there is available backup jobs.
            if (backupJobs.size() > 0) {
                // The last element after sorting becomes the current job used for the report and
                // file listing.
                rset.setCurrentJob((String) backupJobs.get(backupJobs.size() - 1));
            }
            else {
                // cannot find any backup job(s)
                return true;
            }

            // Stored so forceFullBackup can report a failed latest job as the reason.
            latestJobSuccessful = isJobSuccessful(rset);
            if (!latestJobSuccessful) {
                return true;
            }

            Map<File, String> oldSignatures = new HashMap<File, String>();
            // A null folder starts the walk at the root of what the latest job stored.
            collectFileSignatures(rset, null, oldSignatures);

            Map<File, String> currentSignatures;
            // The on-disk scan is done at most once per createState call and shared by all
            // destinations.
            if (fileSignatures != null) {
                currentSignatures = fileSignatures;
            }
            else {
                fileSignatures = new HashMap<File, String>();
                collectDbFiles(fileSignatures, ensureLicense().getDataDirFile());
                currentSignatures = fileSignatures;
            }

            // Any difference in count, paths or DBID_DBIID values counts as an update.
            databaseUpdated = !sameSignatures(currentSignatures, oldSignatures);
            result = databaseUpdated;
        }
        finally {
            try {
                // Close failures are printed rather than thrown, so the computed result is still
                // returned.
                rset.close();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * With equal sizes, checking that each key of sigs1 maps to the same value in sigs2 proves the
     * maps are equal; a key missing from sigs2 yields null there and fails the equals.
     */
    private static boolean sameSignatures(Map<File, String> sigs1, Map<File, String> sigs2) {
        if (sigs1.size() != sigs2.size()) return false;

        Set<Map.Entry<File, String>> entries = sigs1.entrySet();
        for (Map.Entry<File, String> entry : entries) {
            String sig1 = entry.getValue();
            String sig2 = sigs2.get(entry.getKey());
            if (!sig1.equals(sig2)) return false;
        }
        return true;
    }

    /**
     * Walks the stored tree of the current job from the given folder, recording each real Notes
     * database (not a link) by full path with its DBID_DBIID key and recursing into directories;
     * any exception silently ends the walk of that folder and leaves the map as filled so far.
     */
    private void collectFileSignatures(RestoreSet rset, RestoreFile folder, Map<File, String> sigs) {
        CloudRestoreListUtil listUtil;
        RestoreFile child;

        try {
            String fullPath = ((RestoreFile) folder != null ? ((RestoreFile) folder).getFullPath() : "");
            String name = ((RestoreFile) folder != null ? ((RestoreFile) folder).getVirtualPath() : "");
            listUtil = new CloudRestoreListUtil(rset.getConnection());

            Collection files = listUtil.listFiles(rset, (String) fullPath, (String) name, "", "");
            for (Iterator it = files.iterator(); it.hasNext(); ) {
                child = (RestoreFile) it.next();
                String atts = child.getFilePermission();
                // An entry that is a Notes database is recorded and not descended into, even if it
                // is also a directory.
                if (com.ixdaria.afc.util.FilePermissionUtil.isNotesDatabase(child.getFilePermission()) && !LotusUtils.isDatabaseLink(child)) {
                    // file is a real Lotus database.
                    sigs.put(new File(child.getFullPath()), joinSignatureKey(com.ixdaria.afc.util.FilePermissionUtil.getDBID(atts), com.ixdaria.afc.util.FilePermissionUtil
                            .getDBIID(atts)));
                }
                else if (child.isDir()) {
                    collectFileSignatures(rset, child, sigs);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * For example, "A" and "B" give "A_B"; StringBuffer turns a null part into "null".
     */
    private static String joinSignatureKey(String dbid, String dbiid) {
        return new StringBuffer().append(dbid).append("_").append(dbiid).toString();
    }

    /**
     * Walks the live data directory and keeps entries that are selected, partially selected or
     * covered by the effective filter list; it recurses into directories and records each Notes
     * file, keyed by the link target path for database links and by the physical path otherwise.
     */
    private void collectDbFiles(Map<File, String> sigs, LotusFile parent) {
        LotusFile child;
        LotusFile[] files = ensureLicense().listFiles(parent);
        for (int i = 0; i < files.length; i++) {
            child = files[i];
            String absPath = child.getPhysicalPath();
            String virPath = child.getVirtualPath();
            boolean exclude = Filter.isPathCovered(backupSet.getEffectiveFilterList(), absPath);
            boolean include = backupSet.isSelected(virPath) || backupSet.isPartial(virPath) || exclude;
            if (!include) continue;

            if (child.isDir()) {
                collectDbFiles(sigs, (LotusFile) child);
            }
            else {
                if (child.isNoteFile()) {
                    // Each recorded Notes file is also passed to onFile on the backup set object.
                    ensureLicense().onFile(child);
                    sigs.put(new File(child.isDBLink() ? child.getLinkTargetPath() : child.getPhysicalPath()), joinSignatureKey(child.getDBID(), child.getDBIID()));
                }
            }
        }
    }

    /**
     * When interrupted it returns at once and skips the superclass call.
     */
    protected void forceFullBackup() {
        if (isInterrupted()) {
            return;
        }

        if (!"DATABASE".equals(backupType)) {
            // Only a non-DATABASE run whose shared state is not ready is turned into a full
            // database backup.
            if (!spoolState.isReady()) {
                backupType = "DATABASE";

                if (fileHandler instanceof DominoFileBackup) {
                    ((DominoFileBackup) fileHandler).setType(backupType);
                }

                // The reason is chosen in this order: a failed latest job, then an updated
                // database, otherwise no jobs found.
                String desp = !latestJobSuccessful ? messages.getMessage("LATEST_BACKUP_JOB_NOT_SUCCESSFUL") : (databaseUpdated ? messages.getMessage("LOTUS_DB_UPDATED") : messages.getMessage("NO_BACKUP_JOBS_ARE_FOUND"));
                String msg = messages.getMessage("FORCE_FULL_DB_BACKUP");
                // The reason is appended only when its message text is not empty.
                if (!"".equals(desp)) {
                    msg = messages.getMessage("MSG_WITH_REASON", msg, desp);
                }
                logAllDestinationInfo((Object) msg);
            }
        }

        // This is logged on every call that gets past the interrupt check, before the superclass
        // runs.
        logAllDestinationInfo((Object) messages.getMessage("BSETTYPE_LOTUS_DOMINO"));
        super.forceFullBackup();
    }

}

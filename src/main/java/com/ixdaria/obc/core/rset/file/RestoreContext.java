/*
 * Gathers everything one restore run shares between its steps: the event dispatcher and the log
 * over it, the run's location (session), options, key store, location table, answers to overwrite
 * and delete questions, counters and a stop flag. Many fields are further names for one object, so
 * a step may reach the log as logger, listener, eventLog or progressLog, and the run as jobInfo or
 * profile. Questions never block: prompt and askUser write the messages to the log and return the
 * answer stored on the context. Counters change under the context's lock and the stop flag is
 * volatile, so workers on other threads see both.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.OverwriteChoice;

/**
 * State shared by the steps of one restore run.
 */
public class RestoreContext
{
    /**
     * Field initialisers run in textual order, so eventDispatcher must stay before dispatcher,
     * logger and notifier, which are built from it.
     */
    public final RestoreEventDispatcher eventDispatcher = new RestoreEventDispatcher();

    /** The messages of the restore log. */
    public final com.ixdaria.obc.core.ObcRes res = com.ixdaria.obc.core.ObcRes.INSTANCE;

    /** Progress, warnings, errors and named (per-file) log entries of the run. */
    public final RestoreEventDispatcher dispatcher = eventDispatcher;

    /** The restore log over the dispatcher (the steps use both names). */
    public final RestoreLogger logger = new RestoreLogger(dispatcher);
    /**
     * listener, eventLog and progressLog all hold this one logger, so its cancelled flag is the
     * same through every name.
     */
    public final RestoreLogger listener = logger;

    /** What this run restores (the restore set) and the backup set it comes from; set by the restore command. */
    public com.ixdaria.obc.core.profile.RestoreSet restoreSet;
    public com.ixdaria.obc.core.profile.BackupSetType backupSet;

    /** The restore job id the server gave this run (sent as RJOB). */
    public String restoreJob = "";

    /**
     * The remembered answer to overwrite questions of this run (YES_TO_ALL / NO_TO_ALL once given
     * "to all"; UNKNOWN = not decided).
     */
    public OverwriteChoice overwriteMode = OverwriteChoice.UNKNOWN;

    /**
     * Asks whether an existing target may be overwritten. The service has no user to ask: the
     * question goes to the restore log and the answer is the one remembered for this run (NO_TO_ALL answers NO).
     */
    public OverwriteChoice prompt(int type, String[] messages)
    {
        if (messages != null)
            for (int i = 0; i < messages.length; i++)
                eventDispatcher.fireLogMessage(messages[i], "", type);
        // A null mode reads as UNKNOWN. A "to all" NO becomes a single NO, while YES_TO_ALL and
        // other values come back unchanged.
        if (overwriteMode == null) return OverwriteChoice.UNKNOWN;
        return overwriteMode == OverwriteChoice.NO_TO_ALL ? OverwriteChoice.NO : overwriteMode;
    }

    /** Runs the steps of this run (downloads, merges, post-restore work); its running steps are the run's work list. */
    public final RestoreTaskRunner taskRunner = new RestoreTaskRunner();
    /**
     * listProvider is the same runner, not a second one.
     */
    public final RestoreTaskRunner listProvider = taskRunner;

    /** The restore log under the name the download workers use. */
    public final RestoreLogger eventLog = logger;
    /** The log under the name the restore actions use. */
    public final RestoreLogger progressLog = logger;

    /** The messages of the restore log (RestoreFilesCmd's name). */
    public final com.ixdaria.obc.core.ObcRes resources = res;

    /** The same messages under the names of 002's restore commands. */
    public final com.ixdaria.obc.core.ObcRes messages = res, resource = res;

    /** The database server of the set (database restores load into it). */
    public DbSource dbSource;

    /** The destination restored from and the run's options. */
    public final RestoreOptions options = new RestoreOptions();
    /** The options under the name the restore actions use. */
    public final RestoreOptions restoreOptions = options;

    /** The restore set whose cloud file index lists the versions (SQL Server restores list it again). */
    public com.ixdaria.obc.core.profile.RestoreSet cloudContext;

    /** Message key of the status line shown while a file is restored. */
    public String statusMessageKey = "RESTORE_MGR_RESTORING";

    /** Message key of the error when a restored file cannot be moved to its target. */
    public String renameErrorKey = "RESTORE_FILE_RENAME_FAIL";

    /** Answers overwrite questions (null: no one to ask, the remembered overwriteMode decides). */
    public com.alrero.backupcmd.OverwritePrompt overwritePrompt;

    /** The keys a download tries (the backup set's encryption key first). */
    public final RestoreKeyStore keyStore = new RestoreKeyStore();

    /** Asks for another key when none of the store fits (null: no one to ask, the file is skipped). */
    public KeyDialog dialog;
    /**
     * Result and key of the last promptKey call; both are overwritten on each call and read back
     * through getDialogResult and getSelectedAction.
     */
    private com.alrero.backupcmd.DialogResult dialogResult;
    private String selectedAction;

    private long restoredFiles, skippedFiles, skippedBytes, downloadedBytes, writtenBytes;

    /** Asks the dialog for the key of a file: its name, the job that needs a key ("" if any), the key tried last. */
    public void promptKey(String name, String job, String lastKey)
    {
        // dialog is used without a null check, so callers must make sure it is set. The key is
        // read after prompt returns, so it belongs to this answer.
        dialogResult = dialog.prompt(name, job, lastKey);
        selectedAction = dialog.getKey();
    }

    public com.alrero.backupcmd.DialogResult getDialogResult()
    {
        return dialogResult;
    }

    /** The key entered at the last prompt. */
    public String getSelectedAction()
    {
        return selectedAction;
    }

    /** The installation the run belongs to (the restore set's). */
    public com.ixdaria.obc.core.ProjectInfo getContext()
    {
        // Null when no restore set has been given yet, and getSettings returns the same.
        return restoreSet != null ? restoreSet.getProjectInfo() : null;
    }

    /** The location table of a database restore (where each component's files go). */
    public final RestorePathTable pathTable = new RestorePathTable();

    /**
     * Returns the location table, not the options field.
     */
    public RestorePathTable getOptions()
    {
        return pathTable;
    }

    /** The installation's settings (the project info of the run). */
    public com.ixdaria.obc.core.ProjectInfo getSettings()
    {
        return getContext();
    }

    /** Which parts of a Windows security descriptor are compared and restored. */
    public int securityOption = 0;

    /** Settings of the user profile restored into (the link restore gets them). */
    public com.ixdaria.obc.core.profile.ProfileSettings profileSettings;

    public String getJobId()
    {
        return restoreJob;
    }

    /** Stopped, or the log was marked cancelled by a worker. */
    public boolean isCancelled()
    {
        // True when stop() was called, the current thread is interrupted, or a worker marked the
        // shared logger cancelled.
        return isInterrupted() || logger.isCancelled();
    }

    /**
     * Counts a file set as done (counted) and restored or not; the sizes of one that was not
     * restored count as skipped.
     */
    public synchronized void updateFileStatus(boolean restored, boolean counted, long size, long actualSize)
    {
        // Only counted calls change the file totals, but the bytes of an unrestored file are added
        // to skippedBytes even when it is not counted. For example, restored false, counted true
        // and actualSize 4096 adds one skipped file and 4096 skipped bytes; restored true adds one
        // restored file and no bytes.
        if (counted)
        {
            if (restored) restoredFiles++;
            else skippedFiles++;
        }
        if (!restored) skippedBytes += actualSize;
    }

    public void updateStatus(boolean restored, boolean counted, long size, long actualSize)
    {
        // Like finishFile, this only forwards to updateFileStatus, so all three names share one
        // lock and one set of counters.
        updateFileStatus(restored, counted, size, actualSize);
    }

    public void finishFile(boolean restored, boolean counted, long size, long actualSize)
    {
        updateFileStatus(restored, counted, size, actualSize);
    }

    /** Bytes downloaded and bytes written since the last report. */
    public synchronized void reportBytes(long downloaded, int written)
    {
        // Both totals grow under the lock, so concurrent download workers can report without
        // losing counts; written is an int widened as it is added.
        downloadedBytes += downloaded;
        writtenBytes += written;
    }

    public synchronized long getRestoredFiles()
    {
        return restoredFiles;
    }

    public synchronized long getSkippedFiles()
    {
        return skippedFiles;
    }

    /** Tells the log and the job state how the run goes. */
    public final RestoreNotifier notifier = new RestoreNotifier(logger);

    /** Runs the collection of the download sets (DownloadFileSetTree). */
    public final com.ixdaria.afc.util.TaskExecutor downloader = new com.ixdaria.afc.util.TaskExecutor(1);

    /** The selected path whose part is dropped from restored paths ("" keeps the whole backed-up path). */
    public String basePath = "";

    /** The job and set of this run (getJobId, getSetId). */
    public final RestoreContext jobInfo = this;
    /** The run as the restore actions name it (their profile: the backup set restored). */
    public final RestoreContext profile = this;

    /** The backup set restored. */
    public com.ixdaria.obc.core.profile.BackupSetType getBackupSet()
    {
        // Prefers the restore set's backup set and falls back to the backupSet field only when no
        // restore set is given.
        return restoreSet != null ? restoreSet.getBackupSet() : backupSet;
    }

    /** The selected files of the restore set (the restore actions' names). */
    public java.util.ArrayList getRestoreFiles()
    {
        // Requires restoreSet: getRestoreFiles, setRestoreFiles, getConfigDir and getCloud all
        // dereference it without a check.
        return restoreSet.getSortedSelectedFiles();
    }

    public void setRestoreFiles(java.util.ArrayList files)
    {
        restoreSet.setSelectedFiles(files);
    }

    /** The folder an application restore keeps the backed-up configuration in (Exchange's components.xml, writers.xml). */
    public java.io.File getConfigDir()
    {
        // The folder is "config" under the restore set's cache directory; the File object is built
        // on each call and nothing is created on disk.
        return new java.io.File(restoreSet.getCacheDirectory(), "config");
    }

    public String getBackupSetId()
    {
        return getSetId();
    }

    /** The index of the restore set on its destination. */
    public com.ixdaria.obc.core.bset.file.CloudFileIndex getCloud()
    {
        return restoreSet.getConnection();
    }

    public String getSetId()
    {
        // Unlike getBackupSet, the backupSet field wins here and the restore set's id is used only
        // when that field is null; with neither set, the id is null.
        return backupSet != null ? backupSet.getId() : restoreSet != null ? restoreSet.getBackupSetId() : null;
    }

    /** The location table an application restore (Exchange) is done by. */
    public RestorePathTable getOwner()
    {
        return pathTable;
    }

    /** The answer to delete questions for this run; null = not decided (UNKNOWN). */
    public com.alrero.backupcmd.DeleteChoice deleteChoice = null;

    /** "To all" answers of the delete questions for selected and for unselected paths (RestoreTask.ASK, SKIP_ALL, DELETE_ALL). */
    public int deleteAnswer = RestoreTask.ASK;
    public int unselectedDeleteAnswer = RestoreTask.ASK;

    /**
     * A run starts as a restore to the original location with an empty path until setSession
     * replaces it.
     */
    private RestoreSession session = new RestoreLocation(RestoreLocation.ORIGINAL, "");
    private boolean appendByJob = false;
    private boolean restoreByJob = false;
    /**
     * Volatile, so a stop() on one thread is seen by workers checking isStopped on others.
     */
    private volatile boolean stopped = false;

    /**
     * Asks whether a file may be deleted (sync restore). As with prompt(), the question goes to
     * the restore log and the answer is the one set for this run.
     */
    public com.alrero.backupcmd.DeleteChoice askUser(int type, String[] messages)
    {
        if (messages != null)
            for (int i = 0; i < messages.length; i++)
                eventDispatcher.fireLogMessage(messages[i], "", type);
        // A null deleteChoice reads as UNKNOWN; the one run-wide answer serves every question.
        return deleteChoice == null ? com.alrero.backupcmd.DeleteChoice.UNKNOWN : deleteChoice;
    }

    /** Where this run restores to (original or alternate location, overwrite confirmation). */
    public RestoreSession getSession()
    {
        return session;
    }

    public RestoreSession getRestoreSession()
    {
        return session;
    }

    /** The restore location (the restore actions' name for it). */
    public RestoreLocation getRestoreLocation()
    {
        return getLocation();
    }

    /** The restore location (the SQL Server restore's name for it). */
    public RestoreLocation getRestoreConfig()
    {
        return getLocation();
    }

    /** Where this run restores to (the session as a restore location). */
    public RestoreLocation getLocation()
    {
        // The cast needs the session to be a RestoreLocation. setSession accepts any
        // RestoreSession, so one of another kind fails here with ClassCastException.
        return (RestoreLocation) session;
    }

    /** A restore into a database server (MySQL) is also where the restored databases go. */
    public void setSession(RestoreSession session)
    {
        this.session = session;
        // dbSource is only replaced when the new session is a DbSource, so setting a plain
        // location afterwards keeps the earlier database server.
        if (session instanceof DbSource) this.dbSource = (DbSource) session;
    }

    private boolean renameExisting = false;

    /** True when an existing target is renamed out of the way instead of being overwritten. */
    public boolean isRenameExisting()
    {
        return renameExisting;
    }

    public void setRenameExisting(boolean renameExisting)
    {
        this.renameExisting = renameExisting;
    }

    /** True when each restored file gets its backup job in its name (see DownloadFileSet.appendByJob2File). */
    public boolean isAppendByJob()
    {
        return appendByJob;
    }

    public void setAppendByJob(boolean appendByJob)
    {
        this.appendByJob = appendByJob;
    }

    /** True when the files of a chosen backup job are restored (not the latest versions). */
    public boolean isRestoreByJob()
    {
        return restoreByJob;
    }

    public void setRestoreByJob(boolean restoreByJob)
    {
        this.restoreByJob = restoreByJob;
    }

    /** Stops the run: the steps check isStopped()/isInterrupted()/isAborted() and end. */
    public void stop()
    {
        stopped = true;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public boolean isAborted()
    {
        return stopped;
    }

    /** Stopped, or the running thread was interrupted. */
    public boolean isInterrupted()
    {
        // Thread.isInterrupted does not clear the flag, so repeated checks keep returning true
        // once the thread is interrupted.
        return stopped || Thread.currentThread().isInterrupted();
    }
}

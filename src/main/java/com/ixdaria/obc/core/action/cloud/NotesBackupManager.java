/*
 * Runs one destination's Lotus backup through the Notes or Domino command, chosen by the domino
 * flag set at construction. The callback constructor always picks the Notes command and takes its
 * handler from the callback or from a new LotusNotesBackupSet. The second constructor takes the
 * handler and flag directly. getJobConfig builds one BackupJobConfig per job command on the first
 * request and returns that same config to every later destination of the job, MapiBackupManager's
 * included.
 */
package com.ixdaria.obc.core.action.cloud;

import com.alrero.backup.BackupJobConfig;
import com.alrero.backup.BuildFlags;
import com.alrero.backup.LotusBackupSetBase;
import com.alrero.backup.LotusDominoBackupCmd;
import com.alrero.backup.LotusNotesBackupCmd;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.LotusNotesBackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The backup of a Lotus Notes set to one destination: after the job's checks it runs the program's
 * Lotus backup command for the destination (LotusNotesBackupCmd; the Domino one for a Domino set),
 * which spools the set's databases through the set's handler and backs the spool up. The
 * destinations of one job share the command's job state. Without a handler of the set, one is made
 * here, and its refusal (no Notes API on this platform) fails this destination.
 */
class NotesBackupManager extends CloudDestinationBackup
{
    /** The job state the destination commands of each running job share. */
    private static final Map<CloudBackupSetCommand, BackupJobConfig> JOBS = new WeakHashMap<CloudBackupSetCommand, BackupJobConfig>();

    private final LotusBackupSetBase handler;
    /**
     * When true, uploadBackupFiles builds LotusDominoBackupCmd instead of LotusNotesBackupCmd.
     */
    private final boolean domino;

    NotesBackupManager(Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination) throws Exception
    {
        // A callback that is not a LotusNotesBackupSet is replaced by a new set made from the
        // profile. Its getHandler result becomes the handler, and domino is always false on this
        // path.
        this((callback instanceof LotusNotesBackupSet ? (LotusNotesBackupSet) callback : new LotusNotesBackupSet(backupSet)).getHandler(), false, backupSet, jobId,
            jobType, event, runId, command, destination);
    }

    NotesBackupManager(LotusBackupSetBase handler, boolean domino, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId,
        CloudBackupSetCommand command, AbstractDestination destination) throws Exception
    {
        super(backupSet, jobId, jobType, event, runId, command, destination);
        this.handler = handler;
        this.domino = domino;
    }

    /** The Lotus command opens the destination's index itself. */
    protected void fetchRemoteFileList()
    {
    }

    protected void uploadBackupFiles()
    {
        // Nothing is uploaded for this destination when isRunning is true.
        if (isRunning())
            return;
        try
        {
            // Both commands get the same arguments; only the flag decides which one runs.
            BuildFlags cmd = domino
                ? new LotusDominoBackupCmd(handler, backupSet, "", sourceName, backupEvent, jobName, getJobConfig(), destination)
                : new LotusNotesBackupCmd(handler, backupSet, "", sourceName, backupEvent, jobName, getJobConfig(), destination);
            cmd.run();
        }
        catch (Exception e)
        {
            // Only the message is logged; the failure does not propagate to the job.
            backupEvent.fireLogErrorEvent(e.getMessage());
        }
    }

    private BackupJobConfig getJobConfig()
    {
        return getJobConfig(job, jobName);
    }

    /** The job state that the destination commands of the running job share (made by the first of them). */
    static BackupJobConfig getJobConfig(CloudBackupSetCommand job, String jobName)
    {
        // Synchronized, so two destinations asking at the same moment get one config, not two.
        synchronized (JOBS)
        {
            // The map's keys are weak, so an entry can be dropped once its command is no longer
            // strongly reachable.
            BackupJobConfig config = JOBS.get(job);
            if (config == null)
            {
                List<AbstractDestination> destinations = new ArrayList<AbstractDestination>();
                // The destinations are read from the job once, on the first request. Every element
                // must be a CloudTaskContext, or a ClassCastException is thrown.
                for (Iterator it = job.destinationJobs.iterator(); it.hasNext();)
                    destinations.add(((CloudTaskContext) it.next()).getDestination());
                // The last argument is true unless the system property
                // com.ixdaria.obcs.sch.scheduler is exactly "true": unset or "TRUE" gives true.
                config = new BackupJobConfig(destinations, new JobState(jobName), !"true".equals(System.getProperty("com.ixdaria.obcs.sch.scheduler")));
                JOBS.put(job, config);
            }
            return config;
        }
    }
}

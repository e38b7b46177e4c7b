/*
 * Runs one backup set against each of its configured cloud destinations in parallel. The
 * constructor turns each event into a destination job, and run() builds one type-specific task per
 * job, submits them to a thread pool sized from the destination settings, waits for the pool to
 * drain, and logs start and end messages. Each task receives this command and calls its
 * synchronized try/check/clear methods, which are backed by RunStateTracker objects sharing the
 * completedJobs list, to coordinate steps such as pre-upload, shadow copy, snapshots, VM power and
 * IPC across destinations. Shared objects such as the shadow copy and the CDP updaters pass
 * between tasks through the volatile accessors.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.PoolTask;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.ThreadPool;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.LogBackupProfile;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.alrero.backupcmd.AbstractBackupSetCmd;
import com.alrero.backupcmd.ArrayUtil;
import com.alrero.backupcmd.FileCache;
import com.alrero.backupcmd.JobLogger;
import com.alrero.backupcmd.MapiBackupCmd;
import com.alrero.backupcmd.OverwritePrompt;
import com.alrero.backupcmd.ResourceSource;
import com.alrero.backupcmd.SecondaryStatusUpdater;
import com.alrero.backupcmd.ShadowCopyIpcThread;
import com.alrero.backupcmd.StatsStore;
import com.alrero.backupcmd.StatusUpdater;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements PoolTask so the command can itself be scheduled; its own run() blocks until every
 * destination task it submitted has left the pool.
 */
public final class CloudBackupSetCommand
    implements PoolTask
{
    /**
     * Shared by every instance, so the pool threads of all commands are grouped under one
     * ThreadGroup.
     */
    private static final ThreadGroup threadGroup = new ThreadGroup("CloudBackupSetCmd");

    /**
     * Read and then cleared by checkAndClearFirstRun, so only the first caller sees true.
     */
    private volatile boolean firstRun = true;

    /**
     * Holds the destination ids of every task built by run(), added before any task is submitted.
     * Every RunStateTracker created here receives this same list, and terminateRun prunes it.
     */
    private volatile ArrayList completedJobs = new ArrayList();

    /**
     * Holds the destination ids of tasks that were handed to the pool without an exception. Only
     * the IPC trackers receive this list, and terminateRun prunes it too.
     */
    private volatile ArrayList warnings = new ArrayList();

    /**
     * Each single tracker is created lazily by its first try call. Until then the matching check
     * method returns false and the clear method does nothing.
     */
    private volatile RunStateTracker preUploadTracker = null;

    private volatile RunStateTracker shadowCopyTracker = null;

    private volatile RunStateTracker backupTracker = null;

    private volatile RunStateTracker initJobTracker = null;

    /**
     * Guards the init-job tracker separately from this object's monitor, so tryRunInitJob and
     * checkRunEndJob never wait behind the other synchronized methods.
     */
    private Object initJobLock = new Object();

    private volatile RunStateTracker vmHostTracker = null;

    /**
     * Per-target trackers keyed by targetKey. A tracker is created the first time a target is
     * used, and the clear methods unregister a job from every target in the map.
     */
    private volatile HashMap powerOffTrackers = new HashMap();

    private volatile HashMap removeSnapshotTrackers = new HashMap();

    private volatile HashMap takeSnapshotTrackers = new HashMap();

    /**
     * IPC targets get RoundRobinRunTracker instances, which also receive the warnings list.
     */
    private volatile HashMap ipcTrackers = new HashMap();

    /**
     * FileCache objects stored under a key by setStatus and read back by getStatus, guarded by
     * this object's monitor.
     */
    private volatile HashMap statusMap = new HashMap();

    private volatile boolean firstStart = true;

    private volatile boolean started = false;

    /**
     * These fields are volatile because a task on one pool thread may set a shared object and a
     * task on another thread may read it; volatile makes the latest write visible across threads.
     */
    private volatile ResourceSource backupOptions;

    private volatile ShadowCopy shadowCopy;

    private volatile ShadowCopyIpcThread statusReporter;

    private volatile StatusUpdater cdpManager;

    private volatile SecondaryStatusUpdater cdpProcess;

    private volatile IVSSBasic vssBasic;

    private volatile HashMap attributes;

    private volatile HashMap extraAttributes;

    /**
     * Set to 1 unless the product is multi-threaded. It sizes the pool and also decides how the VM
     * host methods answer.
     */
    private int threadCount;

    /**
     * Holds one CloudTaskContext per destination resolved in the constructor.
     * CloudBackupSetEventListener reads this list directly.
     */
    protected ArrayList destinationJobs;

    private ThreadPool threadPool;

    private BackupSetType profile;

    private String jobId;

    private String jobType;

    private String runId;

    private OverwritePrompt options;

    /**
     * Initialised to true and not reassigned in this class; it is read through isEnabled.
     */
    private boolean enabled = true;

    private boolean aborted;

    private long startTime;

    private ObcRes obcRes = ProjectInfo.getResources();

    private volatile Object result = null;

    private volatile ArrayUtil backupWorker = null;

    private JobLogger logger;

    /**
     * Guards the lazy creation of logger in getLogger.
     */
    private Object lock = new Object();

    private StatsStore statsStore;

    private Callback callback = null;

    private String previousStats;

    private ArrayList previousJobs;

    /**
     * One listener instance is attached to every destination's event in run() and detached in its
     * finally block.
     */
    private EventListener eventListener = new CloudBackupSetEventListener(this);

    Boolean flag = new Boolean(false);

    public CloudBackupSetCommand(Callback callback, BackupSetType profile, String jobId, String jobType, ArrayList events,
                                 String runId, boolean aborted, long startTime, OverwritePrompt options)
    {
        this.profile = profile;
        this.callback = callback;
        DestinationSettings settings = profile.getDestinationSettings();
        // Example: a multi-threaded product whose settings give getMaxThreads() of 4 gets a
        // 4-thread pool; any other product runs tasks one at a time.
        this.threadCount = ProjectInfo.getProductType().isMultiThread() ? settings.getMaxThreads() : 1;
        this.destinationJobs = new ArrayList();
        // A null or empty event list leaves destinationJobs empty, and run() then reports that as
        // an error.
        if (events != null && !events.isEmpty())
        {
            Iterator eventIterator = events.iterator();

            while (eventIterator.hasNext())
            {
                BackupSetEvent event = (BackupSetEvent) eventIterator.next();
                AbstractDestination destination;
                // An event whose destination ID is not found in the settings is dropped without
                // notice. For example, 3 events with one unknown ID yield 2 jobs.
                if ((destination = settings.getDestination(event.getDestinationID())) != null)
                {
                    this.destinationJobs.add(new CloudTaskContext(destination, event));
                }
            }
        }

        // The pool is created only after threadCount is known, because its size comes from it.
        this.threadPool = new ThreadPool(threadGroup, this.threadCount);
        this.jobId = jobId;
        this.jobType = jobType;
        this.runId = runId;
        this.options = options;
        this.aborted = aborted;
        this.startTime = startTime;
        this.statsStore = profile.getContext().getStatsStore();
    }

    /**
     * Creates the job logger on first use while holding lock, so concurrent tasks share one logger
     * per command.
     */
    public final JobLogger getLogger()
    {
        synchronized (this.lock)
        {
            if (this.logger == null)
            {
                this.logger = AbstractBackupSetCmd.createJobLogger(this.profile, this.jobId);
            }

            return this.logger;
        }
    }

    /**
     * Blocks the calling thread until all destination tasks finish. Any Throwable, including the
     * no-destination error, is only printed to System.err and is not rethrown.
     */
    public final void run()
    {
        try
        {
            // With no jobs, this exception goes straight to the outer catch, so neither the start
            // nor the end message is logged.
            if (this.destinationJobs == null || this.destinationJobs.size() == 0)
            {
                throw new Exception(this.obcRes.getMessage("NO_DESTINATIONS_FOUND"));
            }

            // Must run before the tasks are built, because it may switch jobType to DATABASE,
            // which changes the message keys and is passed to every task.
            this.checkDatabaseDestinations();
            UserProfile userProfile;
            // For log-backup profiles the mode is set to LogBackup before any task is built.
            if ((userProfile = this.profile.getContext().getUserProfile()) instanceof LogBackupProfile)
            {
                ((LogBackupProfile) userProfile).setMode("LogBackup");
            }

            String startMessageKey;
            String startCategory;
            // CDP jobs and impersonated runs log under Services with their own keys; every other
            // run logs under Backup with the manual key.
            if ("CDP".equals(this.jobType))
            {
                startMessageKey = "BACKUP_START_CDP_BSET";
                startCategory = "Services";
            }
            else if (AbstractBackupSetCmd.useImpersonation)
            {
                startMessageKey = "BACKUP_START_SCHEDULE_BSET";
                startCategory = "Services";
            }
            else
            {
                startMessageKey = "BACKUP_START_MANUAL_BSET";
                startCategory = "Backup";
            }

            String startMessage = ProjectInfo.getResources().getMessage(startMessageKey, this.profile.getName(), this.profile.getId());
            this.profile.getContext().getEventLog().logInfo("CloudBackupSetCmd.logStartBackupMsg", startCategory, startMessage);

            try
            {
                // Insertion order keeps submission in destination order. Each value holds the
                // thread name at index 0 and the destination id at index 1.
                LinkedHashMap tasks = new LinkedHashMap();
                Iterator jobIterator = this.destinationJobs.iterator();

                while (jobIterator.hasNext())
                {
                    CloudTaskContext context = (CloudTaskContext) jobIterator.next();
                    AbstractDestination destination = context.getDestination();
                    BackupSetEvent event = context.getBackupSetEvent();
                    // The listener is added before the task is built, so a destination whose build
                    // fails is also covered, and the finally block removes the listener from all
                    // of them.
                    event.addListener(this.eventListener);
                    String destinationId = destination.getId();
                    String typeName = this.profile.getTypeName();
                    String name = this.profile.getName();
                    String id = this.profile.getId();

                    try
                    {
                        // Example: a set named Daily with id 42 and destination d1 gives the
                        // thread name "Daily-42-d1@" followed by the destination object's hash
                        // code.
                        String taskName = (new StringBuffer()).append(name).append("-")
                                .append(id).append("-").append(destinationId).append("@")
                                .append(destination.hashCode()).toString();
                        Object task;
                        if ("FILE".equals(typeName))
                        {
                            if ("CDP".equals(this.jobType))
                            {
                                // Only CDP file tasks receive the start time; no other task is
                                // built with it.
                                task = new CdpBackupTask(this.profile, this.jobId, this.jobType, event, this.runId, this, destination,
                                        this.startTime);
                            }
                            else
                            {
                                // Before a regular file backup, if the CDP running status read for
                                // this set equals the updater's status, the code waits for CDP to
                                // stop. A FileNotFoundException while reading the status is
                                // ignored and the backup goes ahead.
                                try
                                {
                                    StatusUpdater cdpStatus = new StatusUpdater(this.profile.getVMwareTypeOrdinal(), "", null);
                                    String runningStatus;
                                    if ((runningStatus = cdpStatus.readRunningStatus(this.profile.getTypeName(), this.profile.getName(),
                                            "BACKUP_CDP_RUNNING_STATUS")).equals(cdpStatus.getStatus()))
                                    {
                                        this.profile.waitForCdpStop(cdpStatus);
                                    }
                                }
                                catch (FileNotFoundException e)
                                {
                                }

                                task = new CloudDestinationBackup(this.profile, this.jobId, this.jobType, event, this.runId, this,
                                        destination);
                            }
                        }
                        else if ("Microsoft Exchange Server".equals(typeName))
                        {
                            task = new ExchangeBackupManager(this.callback, this.profile, this.jobId, this.jobType, event, this.runId,
                                    this, destination);
                        }
                        else if ("Microsoft Exchange Mail (MAPI)".equals(typeName))
                        {
                            // the callback must be a MAPI command; its manager of the host's message store does the backup
                            MapiBackupCmd mapiCmd = (MapiBackupCmd) this.callback;
                            // A MAPI set without a backup manager fails only this destination,
                            // through the per-destination catch.
                            if (mapiCmd.getBackupManager() == null)
                                throw new Exception("No MAPI backup manager created");
                            task = new MapiBackupManager(mapiCmd.getBackupManager(), this.profile, this.jobId, this.jobType, event, this.runId,
                                    this, destination);
                        }
                        else if ("Microsoft SQL Server".equals(typeName))
                        {
                            task = new BackupSQLCmd(this.callback, this.profile, this.jobId, this.jobType, event, this.runId,
                                    this, destination);
                        }
                        else if ("MySQL".equals(typeName))
                        {
                            task = new MySqlBackupManager(this.callback, this.profile, this.jobId, this.jobType, event,
                                    this.runId, this, destination);
                        }
                        else if ("Microsoft Windows Virtualization".equals(typeName))
                        {
                            task = new HyperVBackupManager(this.callback, this.profile, this.jobId, this.jobType, event,
                                    this.runId, this, destination);
                        }
                        else if ("VMware Virtualization".equals(typeName))
                        {
                            task = new VMwareBackupManager(this.profile, this.jobId, this.jobType, event, this.runId, this,
                                    destination);
                        }
                        else if ("Oracle Database Server".equals(typeName))
                        {
                            task = new OracleBackupManager(this.profile, this.jobId, this.jobType, event, this.runId, this,
                                    destination);
                        }
                        else if ("Lotus Domino".equals(typeName))
                        {
                            task = new DominoBackupManager(this.callback, this.profile, this.jobId, this.jobType, event,
                                    this.runId, this, destination);
                        }
                        else if ("Lotus Notes".equals(typeName))
                        {
                            task = new NotesBackupManager(this.callback, this.profile, this.jobId, this.jobType, event, this.runId,
                                    this, destination);
                        }
                        else if ("System State".equals(typeName))
                        {
                            task = new BackupDispatchCmd(this.callback, this.profile, this.jobId, this.jobType, event, this.runId,
                                    this, destination);
                        }
                        else if ("ShadowProtect Bare Metal".equals(typeName))
                        {
                            task = new BackupShadowProtectCmd(this.profile, this.jobId, this.jobType, event, this.runId, this,
                                    destination);
                        }
                        else
                        {
                            // Any type not matched above, other than Windows System Backup, throws
                            // here. The exception reaches the per-destination catch and is fired
                            // as a pre-backup error, so the other destinations still run.
                            if (!"Microsoft Windows System Backup".equals(typeName))
                            {
                                String notImplementedMessage = (new StringBuffer())
                                        .append(this.obcRes.getMessage("BACKUP_TYPE_NOT_YET_IMPLEMENTED", typeName,
                                                name, id)).toString();
                                throw new Exception(notImplementedMessage);
                            }

                            task = new CloudBackupCoordinator(this.callback, this.profile, this.jobId, this.jobType, event,
                                    this.runId, this, destination);
                        }

                        // Tasks derived from AbstractBackupSetCmd register their own listener
                        // before the ready event is fired.
                        if (task instanceof AbstractBackupSetCmd)
                        {
                            ((AbstractBackupSetCmd) task).addEventListener();
                        }

                        // The ready event fires only after the task has been built, never for a
                        // destination whose build threw.
                        event.fireStartBackupReadyEvent("");
                        String destinationKey = context.getDestination().getId();
                        tasks.put(task, new String[]{taskName, destinationKey});
                        // The id is added to completedJobs here, so the shared list holds every
                        // built destination before the first task is submitted.
                        this.addCompletedJob(destinationKey);
                    }
                    catch (Exception e)
                    {
                        // A build failure is reported on that destination's own event, and the
                        // loop moves on to the next destination.
                        event.firePreBackupError(e.getMessage());
                    }
                }

                Iterator taskIterator = tasks.entrySet().iterator();

                while (taskIterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry) taskIterator.next();

                    try
                    {
                        String[] taskInfo = (String[]) entry.getValue();
                        // The destination id is added to warnings only if execute returns
                        // normally.
                        this.threadPool.execute((PoolTask) entry.getKey(), taskInfo[0]);
                        this.addWarning(taskInfo[1]);
                    }
                    catch (Exception e)
                    {
                        // A submission failure is only printed. That destination stays in
                        // completedJobs but is never added to warnings.
                        e.printStackTrace();
                    }
                }
            }
            finally
            {
                // wait for all destination tasks to finish (queued ones included: a task not yet
                // taken by a worker does not count as active)
                while (this.threadPool.getTasks().size() > 0)
                {
                    (new Sleeper()).sleep(1000L);
                }

                // Chosen by the same rule as the start message, using jobType after any switch to
                // DATABASE.
                String endMessageKey;
                String endCategory;
                if ("CDP".equals(this.jobType))
                {
                    endMessageKey = "BACKUP_END_CDP_BSET";
                    endCategory = "Services";
                }
                else if (AbstractBackupSetCmd.useImpersonation)
                {
                    endMessageKey = "BACKUP_END_SCHEDULE_BSET";
                    endCategory = "Services";
                }
                else
                {
                    endMessageKey = "BACKUP_END_MANUAL_BSET";
                    endCategory = "Backup";
                }

                String endMessage = ProjectInfo.getResources().getMessage(endMessageKey, this.profile.getName(), this.profile.getId());
                this.profile.getContext().getEventLog().logInfo("CloudBackupSetCmd.logEndBackupMsg", endCategory, endMessage);
                Iterator contextIterator = this.destinationJobs.iterator();

                // Detaches the listener from every event, including events whose task failed to
                // build.
                while (contextIterator.hasNext())
                {
                    ((CloudTaskContext) contextIterator.next()).getBackupSetEvent().removeListener(this.eventListener);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.err);
        }
    }

    /**
     * The tracker is created on the first call and reused afterwards; the answer comes from its
     * beginRun for this job key.
     */
    public final synchronized boolean tryRunPreUpload(String jobKey)
    {
        if (this.preUploadTracker == null)
        {
            this.preUploadTracker = new RunStateTracker(this.completedJobs, (byte) 0);
        }

        return this.preUploadTracker.beginRun(jobKey, "isRunPreUpload");
    }

    /**
     * Returns false if no job has called tryRunPreUpload yet.
     */
    public final synchronized boolean checkRunPostUpload(String jobKey)
    {
        if (this.preUploadTracker != null)
        {
            return RunStateTracker.finishRunOf(this.preUploadTracker, jobKey, "isRunPostUpload");
        }
        else
        {
            return false;
        }
    }

    /**
     * Unregisters the job from the pre-upload tracker; does nothing before that tracker exists.
     */
    public final synchronized void clearPreRunUpload(String jobKey)
    {
        if (this.preUploadTracker != null)
        {
            this.preUploadTracker.unregister(jobKey, "clearPreRunUpload");
        }

    }

    /**
     * Only the first call on a command returns true; every later call returns false.
     */
    public final synchronized boolean tryStart()
    {
        if (this.started)
        {
            return false;
        }
        else
        {
            this.started = true;
            return true;
        }
    }

    /**
     * A separate tracker is kept for each targetKey, so jobs working on different targets are
     * coordinated independently.
     */
    public final synchronized boolean tryRunPowerOff(String jobKey, String targetKey)
    {
        RunStateTracker tracker;
        if ((tracker = (RunStateTracker) this.powerOffTrackers.get(targetKey)) == null)
        {
            tracker = new RunStateTracker(this.completedJobs, (byte) 0);
            this.powerOffTrackers.put(targetKey, tracker);
        }

        return tracker.beginRun(jobKey, new StringBuffer("isRunPowerOff : ").append(targetKey).toString());
    }

    /**
     * Reads the same per-target tracker that tryRunPowerOff created; returns false for a target
     * that has none.
     */
    public final synchronized boolean checkRunPowerOn(String jobKey, String targetKey)
    {
        RunStateTracker tracker;
        if ((tracker = (RunStateTracker) this.powerOffTrackers.get(targetKey)) != null)
        {
            return RunStateTracker.finishRunOf(tracker, jobKey,
                    new StringBuffer("isRunPowerOn : ").append(targetKey).toString());
        }
        else
        {
            return false;
        }
    }

    /**
     * The job is unregistered from the tracker of every target, because the caller does not say
     * which targets it used.
     */
    public final synchronized void clearRunPowerOff(String jobKey)
    {
        Iterator iterator = this.powerOffTrackers.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry entry;
            ((RunStateTracker) (entry = (Map.Entry) iterator.next()).getValue()).unregister(jobKey, "clearRunPowerOff");
        }

    }

    /**
     * Returns the state stored for the target, for example through addRunPowerOffData, or null
     * when the target has no tracker.
     */
    public final synchronized Object[] getRunPowerOffData(String targetKey)
    {
        return this.takeRecord(this.powerOffTrackers, targetKey);
    }

    public final synchronized void addRunPowerOffData(String targetKey, Object[] data)
    {
        this.storeRecord(this.powerOffTrackers, targetKey, data);
    }

    public final synchronized ArrayList getAllPowerOffData()
    {
        return this.collectRecords(this.powerOffTrackers);
    }

    /**
     * Returns null for a null key, a null or empty map, or an unknown target; otherwise returns
     * the state held by that target's tracker.
     */
    private synchronized Object[] takeRecord(HashMap trackers, String targetKey)
    {
        RunStateTracker tracker;
        if (targetKey != null && trackers != null && trackers.size() > 0 && (tracker = (RunStateTracker) trackers.get(targetKey)) != null)
        {
            return RunStateTracker.stateOf(tracker);
        }
        else
        {
            return null;
        }
    }

    /**
     * Creates the tracker for a new target, so data can be stored before any job calls a try
     * method for it. A null key or map does nothing.
     */
    private synchronized void storeRecord(HashMap trackers, String targetKey, Object[] data)
    {
        if (targetKey != null && trackers != null)
        {
            RunStateTracker tracker;
            if ((tracker = (RunStateTracker) trackers.get(targetKey)) == null)
            {
                tracker = new RunStateTracker(this.completedJobs, (byte) 0);
                trackers.put(targetKey, tracker);
            }

            RunStateTracker.storeState(tracker, data);
        }

    }

    /**
     * Gathers the non-null, non-empty states of every tracker in the map. It returns an empty list
     * rather than null when there is nothing to collect.
     */
    private synchronized ArrayList collectRecords(HashMap trackers)
    {
        ArrayList records = new ArrayList();
        if (trackers != null && trackers.size() > 0)
        {
            Iterator iterator = trackers.entrySet().iterator();

            while (iterator.hasNext())
            {
                Map.Entry entry;
                Object[] state;
                if ((state = RunStateTracker
                        .stateOf((RunStateTracker) (entry = (Map.Entry) iterator.next()).getValue())) != null && state.length > 0)
                {
                    records.add(state);
                }
            }
        }

        return records;
    }

    /**
     * This map is per target like the others, but it has only try and clear methods, with no check
     * or data accessors.
     */
    public final synchronized boolean tryRunRemoveSnapshotBeforeBackup(String jobKey, String targetKey)
    {
        RunStateTracker tracker;
        if ((tracker = (RunStateTracker) this.removeSnapshotTrackers.get(targetKey)) == null)
        {
            tracker = new RunStateTracker(this.completedJobs, (byte) 0);
            this.removeSnapshotTrackers.put(targetKey, tracker);
        }

        return tracker
                .beginRun(jobKey, new StringBuffer("isRunRemoveSnapshotBeforeBackup : ").append(targetKey).toString());
    }

    public final synchronized void clearRemoveSnapshotBeforeBackup(String jobKey)
    {
        Iterator iterator = this.removeSnapshotTrackers.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry entry;
            ((RunStateTracker) (entry = (Map.Entry) iterator.next()).getValue())
                    .unregister(jobKey, "clearRemoveSnapshotBeforeBackup");
        }

    }

    public final synchronized boolean tryRunTakeSnapshot(String jobKey, String targetKey)
    {
        RunStateTracker tracker;
        if ((tracker = (RunStateTracker) this.takeSnapshotTrackers.get(targetKey)) == null)
        {
            tracker = new RunStateTracker(this.completedJobs, (byte) 0);
            this.takeSnapshotTrackers.put(targetKey, tracker);
        }

        return tracker.beginRun(jobKey, new StringBuffer("isRunTakeSnapshot : ").append(targetKey).toString());
    }

    /**
     * Pairs with tryRunTakeSnapshot: it reads takeSnapshotTrackers, not removeSnapshotTrackers,
     * and returns false when the target has no tracker.
     */
    public final synchronized boolean checkRunRemoveSnapshot(String jobKey, String targetKey)
    {
        RunStateTracker tracker;
        return (tracker = (RunStateTracker) this.takeSnapshotTrackers.get(targetKey)) != null && RunStateTracker
                .finishRunOf(tracker, jobKey, new StringBuffer("isRunRemoveSnapshot : ").append(targetKey).toString());
    }

    public final synchronized void clearRunTakeSnapshot(String jobKey)
    {
        Iterator iterator = this.takeSnapshotTrackers.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry entry;
            ((RunStateTracker) (entry = (Map.Entry) iterator.next()).getValue()).unregister(jobKey, "clearRunTakeSnapshot");
        }

    }

    public final synchronized Object[] getTakeSnapshotData(String targetKey)
    {
        return this.takeRecord(this.takeSnapshotTrackers, targetKey);
    }

    public final synchronized void addTakeSnapshotData(String targetKey, Object[] data)
    {
        this.storeRecord(this.takeSnapshotTrackers, targetKey, data);
    }

    public final synchronized ArrayList getAllTakeSnapshotData()
    {
        return this.collectRecords(this.takeSnapshotTrackers);
    }

    /**
     * Unlike the other maps, an IPC target gets a RoundRobinRunTracker that also shares the
     * warnings list.
     */
    public final synchronized boolean tryRunStartIpc(String jobKey, String targetKey)
    {
        RunStateTracker tracker;
        if ((tracker = (RunStateTracker) this.ipcTrackers.get(targetKey)) == null)
        {
            tracker = new RoundRobinRunTracker(this.completedJobs, this.warnings, (byte) 0);
            this.ipcTrackers.put(targetKey, tracker);
        }

        return tracker.beginRun(jobKey, new StringBuffer("isRunStartIpc : ").append(targetKey).toString());
    }

    public final synchronized boolean checkRunStopIpc(String jobKey, String targetKey)
    {
        RunStateTracker tracker;
        if ((tracker = (RunStateTracker) this.ipcTrackers.get(targetKey)) != null)
        {
            return RunStateTracker.finishRunOf(tracker, jobKey,
                    new StringBuffer("isRunStopIpc : ").append(targetKey).toString());
        }
        else
        {
            return false;
        }
    }

    public final synchronized void clearRunIpc(String jobKey)
    {
        Iterator iterator = this.ipcTrackers.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry entry;
            ((RunStateTracker) (entry = (Map.Entry) iterator.next()).getValue()).unregister(jobKey, "clearRunIpc");
        }

    }

    public final synchronized void addIpcData(String targetKey, Object[] data)
    {
        this.storeRecord(this.ipcTrackers, targetKey, data);
    }

    public final synchronized Object[] getIpcData(String targetKey)
    {
        return this.takeRecord(this.ipcTrackers, targetKey);
    }

    public final synchronized ArrayList getAllIpcData()
    {
        return this.collectRecords(this.ipcTrackers);
    }

    public final synchronized FileCache getStatus(String key)
    {
        return (FileCache) this.statusMap.get(key);
    }

    /**
     * Replaces any earlier FileCache stored under the key; getStatus returns null for a key that
     * was never set.
     */
    public final synchronized void setStatus(String key, FileCache status)
    {
        this.statusMap.put(key, status);
    }

    /**
     * Synchronizes on initJobLock instead of this object's monitor. This tracker has no clear
     * method.
     */
    public final boolean tryRunInitJob(String jobKey)
    {
        synchronized (this.initJobLock)
        {
            if (this.initJobTracker == null)
            {
                this.initJobTracker = new RunStateTracker(this.completedJobs, (byte) 0);
            }

            return this.initJobTracker.beginRun(jobKey, "isRunInitJob");
        }
    }

    public final boolean checkRunEndJob(String jobKey)
    {
        synchronized (this.initJobLock)
        {
            return this.initJobTracker != null && RunStateTracker.finishRunOf(this.initJobTracker, jobKey,
                    "isRunEndJob");
        }
    }

    /**
     * Uses the same lazy pattern as the pre-upload tracker, with its own shadow-copy tracker.
     */
    public final synchronized boolean tryRunStartShadowCopy(String jobKey)
    {
        if (this.shadowCopyTracker == null)
        {
            this.shadowCopyTracker = new RunStateTracker(this.completedJobs, (byte) 0);
        }

        return this.shadowCopyTracker.beginRun(jobKey, "isRunStartShadowCopy");
    }

    public final synchronized boolean checkRunEndShadowCopy(String jobKey)
    {
        if (this.shadowCopyTracker != null)
        {
            return RunStateTracker.finishRunOf(this.shadowCopyTracker, jobKey, "isRunEndShadowCopy");
        }
        else
        {
            return false;
        }
    }

    public final synchronized void clearRunShadowCopy(String jobKey)
    {
        if (this.shadowCopyTracker != null)
        {
            this.shadowCopyTracker.unregister(jobKey, "clearRunShadowCopy");
        }

    }

    /**
     * Removes the job from both shared lists that were handed to the trackers, then wakes any
     * thread waiting on this object's monitor.
     */
    public final synchronized void terminateRun(String jobKey)
    {
        RunStateTracker.removeFromList(this.completedJobs, jobKey, "runTerminate");
        RunStateTracker.removeFromList(this.warnings, jobKey, "runTerminate");
        this.notifyAll();
    }

    /**
     * beginRun is always called, but its answer counts only in a single-thread pool. For example,
     * with threadCount 4 this returns true even when beginRun says no; with threadCount 1 it
     * returns what beginRun returns.
     */
    public final synchronized boolean tryOpenVMHost(String jobKey)
    {
        if (this.vmHostTracker == null)
        {
            this.vmHostTracker = new RunStateTracker(this.completedJobs, (byte) 0);
        }

        if (!this.vmHostTracker.beginRun(jobKey, "isOpenVMHost") && this.isSingleThread())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns false before any tryOpenVMHost call. After that it follows the same rule: true with
     * a multi-thread pool, and finishRunOf's result with a single thread.
     */
    public final synchronized boolean checkCloseVMHost(String jobKey)
    {
        if (this.vmHostTracker != null)
        {
            if (!RunStateTracker.finishRunOf(this.vmHostTracker, jobKey, "isCloseVMHost") && this.isSingleThread())
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    public final void clearOpenVMHost(String jobKey)
    {
        if (this.vmHostTracker != null)
        {
            this.vmHostTracker.unregister(jobKey, "clearOpenVMHost");
        }

    }

    /**
     * Returns the old value while the finally block clears it, so the first caller gets true and
     * every later caller gets false.
     */
    public final synchronized boolean checkAndClearFirstRun()
    {
        try
        {
            return this.firstRun;
        }
        finally
        {
            this.firstRun = false;
        }
    }

    /**
     * Works the same way as checkAndClearFirstRun, on the separate firstStart flag.
     */
    public final synchronized boolean checkAndClearFirstStart()
    {
        try
        {
            return this.firstStart;
        }
        finally
        {
            this.firstStart = false;
        }
    }

    public final OverwritePrompt getOptions()
    {
        return this.options;
    }

    public final void shutdown()
    {
        this.threadPool.shutdown(true);
    }

    public final ShadowCopyIpcThread getStatusReporter()
    {
        return this.statusReporter;
    }

    public final void setStatusReporter(ShadowCopyIpcThread statusReporter)
    {
        this.statusReporter = statusReporter;
    }

    public final ShadowCopy getShadowCopy()
    {
        return this.shadowCopy;
    }

    public final void setShadowCopy(ShadowCopy shadowCopy)
    {
        this.shadowCopy = shadowCopy;
    }

    public final StatusUpdater getCdpManager()
    {
        return this.cdpManager;
    }

    public final void setCdpManager(StatusUpdater cdpManager)
    {
        this.cdpManager = cdpManager;
    }

    public final SecondaryStatusUpdater getCdpProcess()
    {
        return this.cdpProcess;
    }

    public final void setCdpProcess(SecondaryStatusUpdater cdpProcess)
    {
        this.cdpProcess = cdpProcess;
    }

    /**
     * Starts whichever CDP updaters tasks have set; an updater that is null is skipped.
     */
    protected final void startCdp()
    {
        if (this.cdpManager != null)
        {
            this.cdpManager.start();
        }

        if (this.cdpProcess != null)
        {
            this.cdpProcess.start();
        }

    }

    /**
     * Stops whichever CDP updaters have been set; an updater that is null is skipped.
     */
    protected final void stopCdp()
    {
        if (this.cdpManager != null)
        {
            this.cdpManager.stopRunning();
        }

        if (this.cdpProcess != null)
        {
            this.cdpProcess.stopRunning();
        }

    }

    public final ResourceSource getBackupOptions()
    {
        return this.backupOptions;
    }

    public final void setBackupOptions(ResourceSource backupOptions)
    {
        this.backupOptions = backupOptions;
    }

    public final IVSSBasic getVssBasic()
    {
        return this.vssBasic;
    }

    public final void setVssBasic(IVSSBasic vssBasic)
    {
        this.vssBasic = vssBasic;
    }

    public final HashMap getAttributes()
    {
        return this.attributes;
    }

    public final void setAttributes(HashMap attributes)
    {
        this.attributes = attributes;
    }

    public final HashMap getExtraAttributes()
    {
        return this.extraAttributes;
    }

    public final void setExtraAttributes(HashMap extraAttributes)
    {
        this.extraAttributes = extraAttributes;
    }

    public final ArrayUtil getBackupWorker()
    {
        return this.backupWorker;
    }

    public final void setBackupWorker(ArrayUtil backupWorker)
    {
        this.backupWorker = backupWorker;
    }

    public final boolean isAborted()
    {
        return this.aborted;
    }

    /**
     * Because groupKey is the same for every destination, the map never holds more than one entry,
     * so this returns true for any list, including an empty one.
     */
    public final boolean isSingleDestinationGroup()
    {
        TreeMap groups = new TreeMap();
        Iterator iterator = this.destinationJobs.iterator();

        while (iterator.hasNext())
        {
            CloudTaskContext context = (CloudTaskContext) iterator.next();
            // every destination currently falls into the same group
            String groupKey = "";
            ArrayList group;
            if ((group = (ArrayList) groups.get(groupKey)) == null)
            {
                group = new ArrayList();
                groups.put(groupKey, group);
            }

            group.add(context.getDestination());
        }

        return groups.size() <= 1;
    }

    private boolean isSingleThread()
    {
        if (this.threadCount == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the live field list, not a copy.
     */
    public final synchronized ArrayList getDestinationJobs()
    {
        return this.destinationJobs;
    }

    public final synchronized Object getResult()
    {
        return this.result;
    }

    public final synchronized void setResult(Object result)
    {
        this.result = result;
    }

    /**
     * Uses the same lazy pattern as the pre-upload tracker, with its own backup tracker.
     */
    public final synchronized boolean tryRunBackup(String jobKey)
    {
        if (this.backupTracker == null)
        {
            this.backupTracker = new RunStateTracker(this.completedJobs, (byte) 0);
        }

        return this.backupTracker.beginRun(jobKey, "isRunBackup");
    }

    public final synchronized boolean checkEndBackup(String jobKey)
    {
        if (this.backupTracker != null)
        {
            return RunStateTracker.finishRunOf(this.backupTracker, jobKey, "isEndBackup");
        }
        else
        {
            return false;
        }
    }

    public final synchronized void clearEndBackup(String jobKey)
    {
        if (this.backupTracker != null)
        {
            this.backupTracker.unregister(jobKey, "clearEndBackup");
        }

    }

    /**
     * Synchronized to match the tracker methods that share completedJobs.
     */
    private synchronized void addCompletedJob(String jobKey)
    {
        this.completedJobs.add(jobKey);
    }

    private synchronized void addWarning(String jobKey)
    {
        this.warnings.add(jobKey);
    }

    /**
     * Reads the set's previous statistics and job list for savePreviousJobInfo. On failure the
     * error is logged and both fields keep their earlier values, which are null on a new command.
     */
    public final void loadPreviousJobInfo()
    {
        try
        {
            this.previousStats = this.statsStore.getStatistics("BACKUP_STATISTICS", this.profile.getId());
            this.previousJobs = this.statsStore.getJobs(this.profile.getId(), this.previousStats);
        }
        catch (Exception e)
        {
            String message = this.obcRes.getMessage("FAILED_TO_GET_PREVIOUS_BACKUP_JOB", e.getMessage());
            this.profile.getContext().getEventLog()
                    .logError("CloudBackupSetCmd.getPrevJobInfo", "Report", message);
        }

    }

    /**
     * Writes back only when both values were loaded and are non-empty, so a failed or empty load
     * makes this a no-op. An IOException is logged, not thrown.
     */
    public final void savePreviousJobInfo()
    {
        if (this.previousStats != null
                && this.previousStats.length() > 0
                && this.previousJobs != null
                && this.previousJobs.size() > 0)
        {
            try
            {
                this.statsStore.setJobs(this.profile.getId(), this.previousStats, this.previousJobs);
            }
            catch (IOException e)
            {
                String message = this.obcRes.getMessage("FAILED_TO_SET_PREVIOUS_BACKUP_JOB_STATUS", e.getMessage());
                this.profile.getContext().getEventLog()
                        .logError("CloudBackupSetCmd.setPrevJobEndStatus", "Report", message);
            }
        }
    }

    /**
     * Applies only to non-DATABASE jobs of the Exchange Server, SQL Server, Windows
     * Virtualization, Oracle and Domino types. Each destination's last backup job must exist and
     * must match the first destination's, or else jobType becomes DATABASE.
     */
    private void checkDatabaseDestinations()
    {
        if (!"DATABASE".equals(this.jobType))
        {
            String typeName = this.profile.getTypeName();
            if ("Microsoft Exchange Server".equals(typeName) || "Microsoft SQL Server"
                    .equals(typeName) || "Microsoft Windows Virtualization".equals(typeName) || "Oracle Database Server"
                    .equals(typeName) || "Lotus Domino".equals(typeName))
            {
                String backupSetId = this.profile.getId();
                String firstLastJob = null;
                String firstDestinationName = null;
                Iterator iterator = this.destinationJobs.iterator();

                while (iterator.hasNext())
                {
                    CloudTaskContext context = (CloudTaskContext) iterator.next();
                    AbstractDestination destination = context.getDestination();
                    String destinationKey = destination.getId();
                    String destinationName = destination.getName();

                    String lastJob;
                    try
                    {
                        lastJob = this.statsStore.getDestinationStatistics("BACKUP_STATISTICS", backupSetId, destinationKey);
                        if (firstLastJob == null)
                        {
                            firstLastJob = lastJob;
                        }

                        if (firstDestinationName == null)
                        {
                            firstDestinationName = destinationName;
                        }
                    }
                    catch (IOException e)
                    {
                        // A read error logs a warning and ends the check with jobType unchanged.
                        String failedMessage = this.obcRes.getMessage("FAILED_TO_GET_LAST_BACKUP_JOB",
                                destinationName, this.jobType);
                        this.getLogger().logWarn((new StringBuffer("[-] ")).append(failedMessage).toString());
                        return;
                    }

                    // An empty last job marks a new destination, which switches the run to
                    // DATABASE and stops checking.
                    if ("".equals(lastJob))
                    {
                        String newDestinationMessage = this.obcRes.getMessage("RUN_DATABASE_BACKUP_NEW_DESTINATION",
                                destinationName, this.jobType, "DATABASE");
                        this.getLogger().logWarn((new StringBuffer("[-] ")).append(newDestinationMessage).toString());
                        this.jobType = "DATABASE";
                        return;
                    }

                    // Example: if destination A reports J1 and destination B reports J2, B
                    // mismatches and jobType switches to DATABASE. The first destination always
                    // matches itself.
                    if (!firstLastJob.equals(lastJob))
                    {
                        String mismatchMessage = this.obcRes
                                .getMessage("RUN_DATABASE_BACKUP_LAST_JOB_MISMATCH", destinationName, lastJob, firstDestinationName, firstLastJob,
                                        this.jobType, "DATABASE");
                        this.getLogger().logWarn((new StringBuffer("[-] ")).append(mismatchMessage).toString());
                        this.jobType = "DATABASE";
                        return;
                    }
                }

            }
        }
    }

    /**
     * Gives package-level access to the private enabled flag.
     */
    static boolean isEnabled(CloudBackupSetCommand command)
    {
        return command.enabled;
    }
}

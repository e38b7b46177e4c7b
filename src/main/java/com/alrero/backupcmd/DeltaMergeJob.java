/*
 * Links a merge status to the settings of the RemoteBackupManager that created it. The constructor
 * registers a DeltaMergeErrorListener on its DeltaSource and keeps the manager's settings.
 * newStatus replaces the held MergeResult with a new one. The static accessors give the listener
 * the shared messages, the settings and the task to cancel. getCancellableTask returns null, so
 * the listener's cancel step does not run.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;

/**
 * Holds the delta merge status and reports merge errors through the settings.
 */
public final class DeltaMergeJob {
    private static ObcRes messages = com.ixdaria.obc.core.ProjectInfo.getResources();

    private final DeltaSource listeners = new DeltaSource();
    private CloudSettings settings;
    private MergeResult status;

    private DeltaEventListener errorListener;

    public DeltaMergeJob(CloudStorage cloudStore, BackupSet backup, RemoteBackupManager cfsManager,
    		com.ixdaria.obc.core.bset.file.CloudFileIndex cfs, String dir, AbstractDestination dest) {
    	new NoOpListener();
    	listeners.addListener(errorListener = new DeltaMergeErrorListener(this));
    	
    	settings = cfsManager.getSettings();
    }

    /**
     * Each call replaces the held status, so a MergeResult returned earlier is no longer tracked
     * by this job.
     */
    public MergeResult newStatus() {
    	status = new MergeResult();
    	return status;
    }
    
    static String passThrough(DeltaMergeJob job, String str) {
    	return str;
    }
    
    static ObcRes getMessages() {
    	return DeltaMergeJob.messages;
    }
    
    static CancellableTask getCancellableTask(DeltaMergeJob job) {
    	return null;
    }
    
    static CloudSettings getSettings(DeltaMergeJob job) {
    	return job.settings;
    }
}

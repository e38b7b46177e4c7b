package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

public final class RemoteBackupManager implements CancellableJob {
	static {
		// Runs ProjectInfo.getResources() once, when the class loads.
		com.ixdaria.obc.core.ProjectInfo.getResources();
	}

	private final com.ixdaria.obc.core.bset.file.CloudFileIndex backupSet;
	private final CloudStorage cloudStore;
	private CloudSettings settings;

	/**
	 * Replaced on every start call, so only the latest merger is kept.
	 */
	private RetentionMerger merger;
	private DeltaMergeJob deltaMergeJob;

	/**
	 * Creates the manager for the given cloud index.
	 * 
	 * @param cloudFileIndex
	 *            The cloud index, must not be null.
	 * @param settings
	 *            to provide settings information.
	 */
	public RemoteBackupManager(com.ixdaria.obc.core.bset.file.CloudFileIndex cloudFileIndex, CloudSettings settings) {
		// Fails fast because getIndexDb() is called on the index right after this check.
		if (cloudFileIndex == null) {
			throw new RuntimeException("[CfsManager] RemoteBDB.Cloud cannot be null.");
		}

		backupSet = cloudFileIndex;
		cloudStore = cloudFileIndex.getIndexDb();
		this.settings = settings;
	}
	
	public CloudSettings getSettings() {
		return settings;
	}

	/**
	 * Returns the retention directory for the specified backup set and destination
	 * @param bset BackupSet
	 * @return the retention folder
	 */
	public static File getRetentionDirectory(com.ixdaria.obc.core.profile.BackupSetType bset, AbstractDestination dest) {
		String dname = dest.getTypeName();
		
		AbstractDestination dzip = dest;
		BackupSet bs = bset;
		
		File retFolder = new File(new File(bs.getWorkingDir(), bs.getId()), dname + "@" + dzip.getId());
		return new File(retFolder, "ret");
	}
	
	public MergeResult startSyncByZone(TimeZone tz, int retention, JobProgressListener delListener)
			throws com.ixdaria.afc.bfs.cloud.CloudDBException, com.ixdaria.afc.bfs.cloud.CloudException {
		com.ixdaria.obc.core.profile.BackupSetType bset = backupSet.getBackupSet();
		AbstractDestination dzip = backupSet.getDestination();
		// Each start call builds a new merger from the current values of backupSet.getBackupSet() and getDestination().
		merger = new RetentionMerger(cloudStore, backupSet, settings, bset, dzip);
		
		return merger.mergeByZone(tz, retention, delListener);
	}
	
	public MergeResult startSync(int retention, JobProgressListener delListener)
			throws com.ixdaria.afc.bfs.cloud.CloudDBException, com.ixdaria.afc.bfs.cloud.CloudException {
		com.ixdaria.obc.core.profile.BackupSetType bset = backupSet.getBackupSet();
		AbstractDestination dzip = backupSet.getDestination();
		merger = new RetentionMerger(cloudStore, backupSet, settings, bset, dzip);
		
		return merger.merge(retention, delListener);
	}

	public MergeResult startSyncWithList(TimeZone tz, ArrayList includeList, JobProgressListener delListener) throws IOException {
		com.ixdaria.obc.core.profile.BackupSetType bset = backupSet.getBackupSet();
		AbstractDestination dzip = backupSet.getDestination();
		merger = new RetentionMerger(cloudStore, backupSet, settings, bset, dzip);
		
		return merger.mergeWithList(tz, includeList, delListener);
	}
	
	public void cancel() {
		com.ixdaria.obc.core.profile.BackupSetType bset = backupSet.getBackupSet();
		AbstractDestination dzip = backupSet.getDestination();
		if (merger == null) {
			merger = new RetentionMerger(cloudStore, backupSet, settings, bset, dzip);
		}
		
		merger.cancel();
	}

	/**
	 * Each call makes a new DeltaMergeJob and returns its new status. Any earlier job is replaced.
	 */
	public MergeResult newSyncStatus() {
		com.ixdaria.obc.core.profile.BackupSetType bset = backupSet.getBackupSet();
		AbstractDestination dest = backupSet.getDestination();
		
		deltaMergeJob = new DeltaMergeJob(cloudStore, bset, this, backupSet, bset.getWorkingDir(), dest);
		return deltaMergeJob.newStatus();
	}
}

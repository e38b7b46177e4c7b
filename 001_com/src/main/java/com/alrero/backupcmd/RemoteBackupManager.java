package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

public final class RemoteBackupManager implements com.ixdaria.afc.bfs.cloud.v {
	static {
		// Runs com.ixdaria.obc.core.k.h() once, when the class loads.
		com.ixdaria.obc.core.k.h();
	}

	private final com.ixdaria.obc.core.bset.file.aj backupSet;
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
	public RemoteBackupManager(com.ixdaria.obc.core.bset.file.aj cloudFileIndex, CloudSettings settings) {
		// Fails fast because o() is called on the index right after this check.
		if (cloudFileIndex == null) {
			throw new RuntimeException("[CfsManager] RemoteBDB.Cloud cannot be null.");
		}

		backupSet = cloudFileIndex;
		cloudStore = cloudFileIndex.o();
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
	public static File getRetentionDirectory(com.ixdaria.obc.core.profile.b bset, AbstractDestination dest) {
		String dname = dest.a();
		
		AbstractDestination dzip = dest;
		BackupSet bs = bset;
		
		File retFolder = new File(new File(bs.D(), bs.y()), dname + "@" + dzip.d());
		return new File(retFolder, "ret");
	}
	
	public MergeResult startSyncByZone(TimeZone tz, int retention, com.ixdaria.afc.bfs.cloud.l delListener)
			throws com.ixdaria.afc.bfs.cloud.b, com.ixdaria.afc.cloud.d {
		com.ixdaria.obc.core.profile.b bset = backupSet.b();
		AbstractDestination dzip = backupSet.l();
		// Each start call builds a new merger from the current values of backupSet.b() and l().
		merger = new RetentionMerger(cloudStore, backupSet, settings, bset, dzip);
		
		return merger.mergeByZone(tz, retention, delListener);
	}
	
	public MergeResult startSync(int retention, com.ixdaria.afc.bfs.cloud.l delListener)
			throws com.ixdaria.afc.bfs.cloud.b, com.ixdaria.afc.cloud.d {
		com.ixdaria.obc.core.profile.b bset = backupSet.b();
		AbstractDestination dzip = backupSet.l();
		merger = new RetentionMerger(cloudStore, backupSet, settings, bset, dzip);
		
		return merger.merge(retention, delListener);
	}

	public MergeResult startSyncWithList(TimeZone tz, ArrayList includeList, com.ixdaria.afc.bfs.cloud.l delListener) throws IOException {
		com.ixdaria.obc.core.profile.b bset = backupSet.b();
		AbstractDestination dzip = backupSet.l();
		merger = new RetentionMerger(cloudStore, backupSet, settings, bset, dzip);
		
		return merger.mergeWithList(tz, includeList, delListener);
	}
	
	public void cancel() {
		com.ixdaria.obc.core.profile.b bset = backupSet.b();
		AbstractDestination dzip = backupSet.l();
		merger = new RetentionMerger(cloudStore, backupSet, settings, bset, dzip);
		
		merger.cancel();
	}

	/**
	 * Each call makes a new DeltaMergeJob and returns its new status. Any earlier job is replaced.
	 */
	public com.ixdaria.afc.bfs.cloud.J newSyncStatus() {
		com.ixdaria.obc.core.profile.b bset = backupSet.b();
		AbstractDestination dest = backupSet.l();
		
		deltaMergeJob = new DeltaMergeJob(cloudStore, bset, this, backupSet, bset.X().c(), dest);
		return deltaMergeJob.newStatus();
	}
}

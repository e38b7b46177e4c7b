/*
 * Runs a backup set's delta merge on one destination through a new DeltaMergeTask, built from the
 * job records and from the logger's manager and destination type. cancel lets another thread stop
 * the run by cancelling that manager.
 */
package com.alrero.backup;

import com.alrero.backupcmd.DeltaMergeTask;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/**
 * The step a free-up runs after it when the set asks for it (its delta merge setting): the delta
 * files of the set are merged into their full files and the merge is recorded in the job
 * records (DeltaMergeTask).
 */
public final class RetentionPolicyWorker
{
	private final WorkingDirCleaner cleaner;
	private final BackupDbLogger bdb;

	public RetentionPolicyWorker(WorkingDirCleaner cleaner, BackupDbLogger bdb, String workDir)
	{
		this.cleaner = cleaner;
		this.bdb = bdb;
	}

	public final void run(BackupSet bs, AbstractDestination dest)
	{
		// A fresh task is built on every call, so nothing carries over between runs.
		new DeltaMergeTask(cleaner.getRecords(), bdb.getManager(), bdb.getDestinationType()).runDeltaMerge(bs, dest);
	}

	public final void cancel()
	{
		bdb.getManager().cancel();
	}
}

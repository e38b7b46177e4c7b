/*
 * The filter's only state is the job. Each accepted path is remembered in the caller's FileSet, so
 * one FileSet belongs to one pass over the index.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * The rule of a CloudFileFilter: a set's index on a destination is read as it was at one backup
 * job ("Current", or a job time "yyyy-MM-dd-HH-mm-ss"): each file in the version seen at that job
 * (see CloudOperations), each path once.
 */
public class CloudHelper
{
	private final String backupJob;

	public CloudHelper(String backupJob)
	{
		// A null or empty job means the current files.
		this.backupJob = backupJob == null || "".equals(backupJob) ? "Current" : backupJob;
	}

	/** The version seen at the job whose path is not in the set yet; an included path joins the set. */
	public boolean isIncluded(BackupFile bf, FileSet fileSet)
	{
		// fileSet.add runs only for a version seen at the job, so an earlier version not seen
		// there does not block the path.
		return CloudOperations.seenAt(bf, backupJob) && fileSet.add(bf.getFullPath());
	}

	public String getFilterName()
	{
		return backupJob;
	}

	public static String getFilterType()
	{
		return "job";
	}

	public String getFilterDescription()
	{
		return "Current".equals(backupJob) ? "the current files" : "the files as they were at backup job " + backupJob;
	}
}

/*
 * Callback run once an index starts recording a job.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.bfs.cloud.IConstant;

/**
 * Told when an index starts recording a job.
 */
public interface JobCallback
{
	void jobApplied(String jobRef, IConstant.BackupJobType jobType);
}

/*
 * Holds one progress snapshot for a backup job at a destination. Five identifying strings are
 * fixed at construction, while the step, counters, sizes and times are changed through the setters
 * that Lombok's @Getter and @Setter generate. copy() yields an independent snapshot, so a copy can
 * be sent while the original keeps changing.
 */
package com.ixdaria.afc.cloud.obs;

import lombok.Getter;
import lombok.Setter;

/**
 * The progress of one backup job to one destination, as the backup server is told of it: the
 * step, the counts and sizes of the files found, to back up and uploaded (sent, and the running
 * local totals), and when it was last updated and sent.
 */
@Getter
@Setter
public class ProgressInfo
{
	private final String backupSetId;
	private final String destinationId;
	private final String backupJobId;
	private final String jobType;
	private final String progressMode;

	/**
	 * Starts as an empty string rather than null.
	 */
	private String step = "";
	private long totalFileCount, backupFileCount, uploadedFileCount;
	private long totalFileSize, backupFileSize, uploadedFileSize;
	private long localTotalFileCount, localBackupFileCount, localUploadedFileCount;
	private long localTotalFileSize, localBackupFileSize, localUploadedFileSize;
	private long lastUpdatedTime, lastSentTime;

	public ProgressInfo(String backupSetId, String destinationId, String backupJobId, String jobType, String progressMode)
	{
		this.backupSetId = backupSetId;
		this.destinationId = destinationId;
		this.backupJobId = backupJobId;
		this.jobType = jobType;
		this.progressMode = progressMode;
	}

	/**
	 * Every field is a String or a primitive, so this field-by-field copy shares no mutable state
	 * with the original. A field added to the class must also be added here, or copies will lose
	 * its value.
	 */
	public ProgressInfo copy()
	{
		ProgressInfo p = new ProgressInfo(backupSetId, destinationId, backupJobId, jobType, progressMode);
		p.step = step;
		p.totalFileCount = totalFileCount;
		p.backupFileCount = backupFileCount;
		p.uploadedFileCount = uploadedFileCount;
		p.totalFileSize = totalFileSize;
		p.backupFileSize = backupFileSize;
		p.uploadedFileSize = uploadedFileSize;
		p.localTotalFileCount = localTotalFileCount;
		p.localBackupFileCount = localBackupFileCount;
		p.localUploadedFileCount = localUploadedFileCount;
		p.localTotalFileSize = localTotalFileSize;
		p.localBackupFileSize = localBackupFileSize;
		p.localUploadedFileSize = localUploadedFileSize;
		p.lastUpdatedTime = lastUpdatedTime;
		p.lastSentTime = lastSentTime;
		return p;
	}
}

/*
 * Immutable row of the file table, so a change of status or size means building a new row. Rows
 * sort by path and then by backup job. A row from the short constructor, which sets only the file
 * and size, therefore sorts level with the stored row of the same file.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.bfs.RestoreFile;

/**
 * A row of the restore's file table: one output file (its path and backup job are the key), its
 * partial file, the bytes read and restored so far against the size it must reach, whether it is
 * restored sequentially, its status (0 enabled, 1 completed, 2 skipped or failed) with a text, and
 * whether its write task is still to start and its corruption check still to ask.
 */
public class TableFileInfo implements Comparable<TableFileInfo>
{
	private final String path;
	private final String backupJob;
	private final String tempPath;
	private final long downloadedSize;
	private final long restoredSize;
	private final long expectedSize;
	private final boolean seqRestore;
	private final int status;
	private final String statusText;
	private final boolean newTask;
	private final boolean corruptionCheckRequired;

	public TableFileInfo(String path, String backupJob, String tempPath, long downloadedSize, long restoredSize, long expectedSize, boolean seqRestore,
		int status, String statusText, boolean newTask, boolean corruptionCheckRequired)
	{
		this.path = path;
		this.backupJob = backupJob;
		this.tempPath = tempPath;
		this.downloadedSize = downloadedSize;
		this.restoredSize = restoredSize;
		this.expectedSize = expectedSize;
		this.seqRestore = seqRestore;
		this.status = status;
		this.statusText = statusText;
		this.newTask = newTask;
		this.corruptionCheckRequired = corruptionCheckRequired;
	}

	public TableFileInfo(RestoreFile file, String tempPath, long expectedSize, boolean seqRestore, int status, String statusText, boolean newTask,
		boolean corruptionCheckRequired)
	{
		// Read and restored sizes start at 0.
		this(file.getCanonicalPath(), file.getBackupJob(), tempPath, 0L, 0L, expectedSize, seqRestore, status, statusText, newTask, corruptionCheckRequired);
	}

	/** A new row (also the probe that finds the file's row). */
	public TableFileInfo(RestoreFile file, long expectedSize)
	{
		// Defaults: no partial file, not sequential, status 0 with text "New", write task not yet
		// started, corruption check still due.
		this(file, null, expectedSize, false, 0, "New", true, true);
	}

	public int compareTo(TableFileInfo o)
	{
		int c = path.compareTo(o.path);
		// String.valueOf turns a null job into "null", so a null job compares without an
		// exception. For example, ("A", null) against ("A", "J") compares "null" with "J".
		return c != 0 ? c : String.valueOf(backupJob).compareTo(String.valueOf(o.backupJob));
	}

	public String getPath() { return path; }
	public String getBackupJob() { return backupJob; }
	public String getTempPath() { return tempPath; }
	public long getDownloadedSize() { return downloadedSize; }
	public long getRestoredSize() { return restoredSize; }
	public long getExpectedSize() { return expectedSize; }
	public boolean isSeqRestore() { return seqRestore; }
	public int getStatus() { return status; }
	public String getStatusText() { return statusText; }
	public boolean isNewTask() { return newTask; }
	public boolean isCorruptionCheckRequired() { return corruptionCheckRequired; }

	/** Skipped or failed files (status 2) are restored no further. */
	public boolean isRestoreEnabled()
	{
		// Completed rows (status 1) also answer true; every status except 2 does.
		return status != 2;
	}
}

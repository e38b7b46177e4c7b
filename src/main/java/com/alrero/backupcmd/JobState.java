/*
 * Holds the live counters of one backup job, which upload threads update and reporting reads.
 * Every accessor of mutable state takes the object lock, so counts and sequence numbers stay
 * consistent across threads. The job number comes from a process-wide counter, and the name comes
 * from the start time unless one is given.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The state of one backup job: its number in this process, its name (the start time,
 * "yyyy-MM-dd-HH-mm-ss"), its result and message, and what it uploaded so far (files handled,
 * files uploaded, source bytes, bytes sent).
 */
public class JobState
{
	/**
	 * Shared by all instances, so job numbers are unique within the process and start at 1.
	 */
	private static final java.util.concurrent.atomic.AtomicInteger counter = new java.util.concurrent.atomic.AtomicInteger();
	private final int jobId = counter.incrementAndGet();
	private final String jobName;
	private String result = "";
	private String message = "";
	private long files = 0;
	private long uploadedFiles = 0;
	private long bytes = 0;
	private long transferred = 0;
	private int sequence = 0;

	public JobState()
	{
		// Uses the default time zone; the fixed-width pattern makes names sort in time order as
		// strings.
		this(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()));
	}

	public JobState(String jobName)
	{
		this.jobName = jobName;
	}

	/** The job's number in this process (the request sequence sent with its requests). */
	public final int getJobId() { return jobId; }

	public final int getId() { return jobId; }

	public final String getJobName() { return jobName; }

	/** The next number of the job's upload sequence (1, 2, ...). */
	public final synchronized int next() { return ++sequence; }

	/** The current number of the job's upload sequence (0 before the first upload). */
	public final synchronized int getSequence() { return sequence; }

	public final synchronized String getResult() { return result; }

	public final synchronized void setResult(String result) { this.result = result; }

	public final synchronized String getMessage() { return message; }

	public final synchronized void setMessage(String message) { this.message = message; }

	/**
	 * Counts a file as handled, and as uploaded when it was.
	 */
	public final synchronized void recordFile(BackupFileLocal file, boolean uploaded)
	{
		// files counts every handled file and uploadedFiles only those sent, so uploadedFiles
		// never exceeds files.
		files++;
		if (uploaded) uploadedFiles++;
	}

	/**
	 * Adds what the upload of a file read (source bytes) and sent (bytes after encoding).
	 */
	public final synchronized void addTransferred(BackupFileLocal file, long sourceBytes, long sentBytes)
	{
		// Source and sent bytes are kept apart because encoding can change the size.
		bytes += sourceBytes;
		transferred += sentBytes;
	}

	public final synchronized long getFileCount() { return files; }

	public final synchronized long getUploadedFileCount() { return uploadedFiles; }

	public final synchronized long getBytes() { return bytes; }

	public final synchronized long getTransferredBytes() { return transferred; }

  /** The folder the job logs of a backup set are kept in. */
  public static java.io.File getFolder(String backupSetId, com.ixdaria.obc.core.ProjectInfo project)
  {
    // The same folder JobLogger uses for the set's job logs.
    return JobLogger.getLogFolder(backupSetId, project);
  }
}

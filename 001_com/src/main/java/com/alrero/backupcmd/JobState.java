package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The state of one backup job: its ID (the start time, "yyyy-MM-dd-HH-mm-ss"), its result and
 * message, and what it uploaded so far (files handled, files uploaded, source bytes, bytes sent).
 */
public class JobState
{
	private final String jobId;
	private String result = "";
	private String message = "";
	private long files = 0;
	private long uploadedFiles = 0;
	private long bytes = 0;
	private long transferred = 0;

	public JobState()
	{
		this(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()));
	}

	public JobState(String jobId)
	{
		this.jobId = jobId;
	}

	public final String getJobId() { return jobId; }

	public final synchronized String getResult() { return result; }

	public final synchronized void setResult(String result) { this.result = result; }

	public final synchronized String getMessage() { return message; }

	public final synchronized void setMessage(String message) { this.message = message; }

	/**
	 * Counts a file as handled, and as uploaded when it was.
	 */
	public final synchronized void recordFile(BackupFileLocal file, boolean uploaded)
	{
		files++;
		if (uploaded) uploadedFiles++;
	}

	/**
	 * Adds what the upload of a file read (source bytes) and sent (bytes after encoding).
	 */
	public final synchronized void addTransferred(BackupFileLocal file, long sourceBytes, long sentBytes)
	{
		bytes += sourceBytes;
		transferred += sentBytes;
	}

	public final synchronized long getFileCount() { return files; }

	public final synchronized long getUploadedFileCount() { return uploadedFiles; }

	public final synchronized long getBytes() { return bytes; }

	public final synchronized long getTransferredBytes() { return transferred; }
}

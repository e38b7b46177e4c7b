/*
 * Keeps one properties file per job, set and destination under the set's log/records folder, and
 * reads it back as a BackupRecord. Both addRecord overloads fill the common fields in newRecord,
 * add their own, and hand the result to save. save derives the file path from the setId, jobName
 * and destination properties, so a later record for the same job and destination replaces the
 * earlier one. Finding the latest job ID of a kind is left to the subclass, and getValue only
 * forwards to it.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The job records of a user home, as the reports read and write them: each job of a backup set on
 * a destination is kept in &lt;home&gt;/&lt;set id&gt;/log/records/&lt;destination&gt;/&lt;job id&gt;.rec;
 * the jobs still to report are marked in &lt;home&gt;/log (BackupUtil's log entries). The last job ID
 * of each kind is looked up by the subclass.
 */
public abstract class BackupRecordStore
{
	/**
	 * Root of every path built here; it never changes after construction.
	 */
	private final File homeDir;

	protected BackupRecordStore(File homeDir)
	{
		this.homeDir = homeDir;
	}

	/**
	 * The latest job ID of the kind for the backup set, "" when there is none.
	 */
	public abstract String getLastBackupJobId(String kind, String backupSetId) throws IOException;

	/**
	 * The value of the kind for the backup set: its latest job ID ("" when there is none).
	 */
	public final String getValue(String kind, String backupSetId) throws IOException
	{
		return getLastBackupJobId(kind, backupSetId);
	}

	/**
	 * The folder of the markers of the jobs still to report.
	 */
	public final File getLogFolder()
	{
		return new File(homeDir, "log");
	}

	private File getRecordFile(String setId, String jobName, String destination)
	{
		// Path example: home H, set 100, destination "D:/x" and job J give
		// H/100/log/records/D__x/J.rec.
		File dir = new File(new File(new File(new File(homeDir, setId), "log"), "records"), safe(destination));
		return new File(dir, safe(jobName) + ".rec");
	}

	private static String safe(String s)
	{
		// Null or empty becomes "_", and '/', '\' and ':' become '_', so a name cannot add folders
		// to the path; names that differ only in these characters share one file.
		return s == null || s.length() == 0 ? "_" : s.replace('/', '_').replace('\\', '_').replace(':', '_');
	}

	/**
	 * The record of the job on the destination, null when there is none.
	 */
	public final BackupRecord getRecord(String setId, String jobName, String destinationId) throws IOException
	{
		File f = getRecordFile(setId, jobName, destinationId);
		// A missing file, or a directory of that name, means no record rather than an error.
		if (!f.isFile()) return null;
		Properties p = new Properties();
		InputStream in = new FileInputStream(f);
		try
		{
			p.load(in);
		}
		finally
		{
			// Closed in finally, so the stream is freed even when load fails on a malformed file.
			in.close();
		}
		return new BackupRecord(p);
	}

	private void save(Properties p) throws IOException
	{
		// The folder is named by the destination ID when set, else by its name; the first
		// addRecord overload never sets destinationId, so its records are filed under the
		// destination name.
		String dest = p.getProperty("destinationId", "");
		if (dest.length() == 0) dest = p.getProperty("destinationName", "");
		File f = getRecordFile(p.getProperty("setId"), p.getProperty("jobName"), dest);
		File dir = f.getParentFile();
		// Creates the whole folder chain on first use; a failure is reported as IOException before
		// any file is opened.
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("[BackupRecordStore] Cannot create " + dir);
		OutputStream out = new FileOutputStream(f);
		try
		{
			p.store(out, null);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Null set name and type are stored as "" because Properties rejects null values; a null setId
	 * or jobName would throw here.
	 */
	private static Properties newRecord(String setId, String setName, String type, String jobName)
	{
		Properties p = new Properties();
		p.setProperty("setId", setId);
		p.setProperty("setName", setName == null ? "" : setName);
		p.setProperty("type", type == null ? "" : type);
		p.setProperty("jobName", jobName);
		return p;
	}

	/**
	 * Records a job of the backup set that did not run (status MISSED) for a destination.
	 */
	public final void addRecord(String setId, String setName, String type, String jobName, long time, JobStatus status,
			String destinationType, String destinationName, String destinationLocation) throws IOException
	{
		// startTime and endTime are both the given time, and the destination location is stored
		// but plays no part in the file path.
		Properties p = newRecord(setId, setName, type, jobName);
		p.setProperty("kind", status.name());
		p.setProperty("status", status.name());
		p.setProperty("startTime", Long.toString(time));
		p.setProperty("endTime", Long.toString(time));
		p.setProperty("destinationType", destinationType == null ? "" : destinationType);
		p.setProperty("destinationName", destinationName == null ? "" : destinationName);
		p.setProperty("destinationLocation", destinationLocation == null ? "" : destinationLocation);
		save(p);
	}

	/**
	 * Records a finished job of the kind (e.g. "DELTA_MERGE") on the destination with the number and
	 * size of the files it handled.
	 */
	public final void addRecord(String setId, String setName, String type, String jobName, String destinationId,
			String destinationName, String destinationType, long fileCount, long fileSize, String kind) throws IOException
	{
		// Both times are the moment of the call, and the status is SUCCESS whatever the kind.
		Properties p = newRecord(setId, setName, type, jobName);
		long now = System.currentTimeMillis();
		p.setProperty("kind", kind);
		p.setProperty("status", JobStatus.SUCCESS.name());
		p.setProperty("startTime", Long.toString(now));
		p.setProperty("endTime", Long.toString(now));
		p.setProperty("destinationId", destinationId == null ? "" : destinationId);
		p.setProperty("destinationName", destinationName == null ? "" : destinationName);
		p.setProperty("destinationType", destinationType == null ? "" : destinationType);
		// updatedFiles holds AbstractReportRecord's stats text, built from the file size passed
		// twice and then the file count.
		p.setProperty("updatedFiles", AbstractReportRecord.formatStats(new CompressionStats(fileSize, fileSize, fileCount)));
		save(p);
	}
}

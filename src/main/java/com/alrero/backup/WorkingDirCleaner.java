/*
 * Gives utility jobs a user home's job records and statistics through its ProjectInfo. It also
 * clears one destination's merge folders from a working folder and keeps a per-destination space
 * log. createJobRecord logs a job's start and finishJobRecord its end, both through the project's
 * statistics object. clean and saveStatistics work on files directly.
 */
package com.alrero.backup;

import com.alrero.backupcmd.BackupStatisticsEntry;
import com.alrero.backupcmd.JobManager;
import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The job records and statistics of a user home as the 002 commands keep them (the backupcmd job
 * records and backup statistics of its ProjectInfo), and the cleaning of the working folder a
 * utility job leaves: the merge folders (&lt;working dir&gt;/&lt;set id&gt;/&lt;destination type&gt;@&lt;destination id&gt;/ret)
 * of a destination.
 */
public class WorkingDirCleaner implements com.ixdaria.alrero.ReportManager
{
	private final ProjectInfo project;

	public WorkingDirCleaner(ProjectInfo project)
	{
		this.project = project;
	}

	public final JobManager getRecords()
	{
		return project.getJobManager();
	}

	public final void clean(String workingDir, AbstractDestination dest)
	{
		// Each child of the working folder is treated as a set folder. A missing working folder
		// gives null, and the loop then does nothing.
		File[] sets = new File(workingDir).listFiles();
		for (int i = 0; sets != null && i < sets.length; i++)
		{
			// For example, type "T" and id "d1" give <child>/T@d1/ret. A child that is a file
			// yields no directory and is skipped.
			File ret = new File(new File(sets[i], dest.getTypeName() + "@" + dest.getId()), "ret");
			if (ret.isDirectory())
			{
				// Only this destination's ret folder is removed; other destinations' folders under
				// the same set stay.
				FileUtil.deleteAll(ret);
			}
		}
	}

	/** The time of the set's latest job of the kind, -1 when there is none. */
	public final long getStatisticsTime(String kind, String backupSetId) throws IOException
	{
		return project.getStatistics().getTimestamp(kind, backupSetId);
	}

	public final String getStatistics(String kind, String backupSetId) throws IOException
	{
		return project.getStatsStore().getStatistics(kind, backupSetId);
	}

	/** The record of the set's job on the destination, null when there is none. */
	public final com.alrero.backupcmd.BackupRecord getReport(String backupSetId, String jobName, String destinationId) throws IOException
	{
		return project.getStatistics().getRecord(backupSetId, jobName, destinationId);
	}

	public final BackupStatisticsEntry createJobRecord(String backupSetId, String backupSetName, String backupSetType, String jobName,
			String destinationId, String destinationName, String destinationType) throws IOException
	{
		return project.getStatistics().logStart(backupSetId, backupSetName, backupSetType, jobName, destinationId, destinationName, destinationType);
	}

	public final void finishJobRecord(String backupSetId, String backupSetName, String backupSetType, String jobName, long endTime,
			JobStatus status, String destinationId, String destinationName, String destinationType) throws IOException
	{
		// A null status is recorded as WARNING, so every finished record gets an end state.
		project.getStatistics().logEnd(backupSetId, backupSetName, backupSetType, jobName, endTime, status == null ? JobStatus.WARNING : status,
			destinationId, destinationName, destinationType);
	}

	/**
	 * The space of a local destination at a time of a job: "total free" under
	 * "&lt;destination id&gt;.&lt;time&gt;" in &lt;home&gt;/log/destination-space.properties.
	 */
	public final synchronized void saveStatistics(String timeStamp, String destinationId, long total, long free) throws IOException
	{
		// The whole file is loaded, one key is added or replaced, and the file is rewritten, so
		// earlier entries survive. synchronized keeps two calls on this object from interleaving
		// that read and write.
		File f = new File(new File(project.getHomeDir(), "log"), "destination-space.properties");
		Properties p = new Properties();
		if (f.isFile())
		{
			InputStream in = new FileInputStream(f);
			try { p.load(in); } finally { in.close(); }
		}
		// For example, destination "d1" at time "1700" with 500 total and 200 free stores
		// d1.1700=500 200. The same id and time overwrite the old value.
		p.setProperty(destinationId + "." + timeStamp, total + " " + free);
		// The log folder is created so the first write in a new home succeeds.
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try { p.store(out, null); } finally { out.close(); }
	}
}

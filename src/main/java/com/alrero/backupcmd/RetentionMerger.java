/*
 * Runs in two passes over every version the store lists. The first pass keeps, for each full path,
 * the version with the greatest job ID and collects all others as candidates; the second pass
 * deletes the candidates whose job is expired. mergeByZone turns a day count into a cutoff job
 * string, mergeWithList uses explicit job IDs, and both feed run. cancel may be called from
 * another thread and stops either pass at the next item.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.cloud.CloudDBException;
import com.ixdaria.afc.event.JobEvent;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Merges away the file versions a destination no longer has to keep: of each path of the backup
 * index, the newest version and the current ("Current" job group) versions always stay; an older
 * version is removed when its job is older than
 * the retention period (or, with a list, when its job is in the list). Each removed version is
 * reported to the listener (a JobEvent whose content is its path) and counted in the result.
 */
public final class RetentionMerger
{
	private final CloudStorage store;
	private final CloudFileIndex index;
	private final CloudSettings settings;
	private final BackupSetType backupSet;
	private final AbstractDestination destination;
	/**
	 * Volatile so a cancel from another thread is seen by the running loops.
	 */
	private volatile boolean cancelled = false;

	public RetentionMerger(CloudStorage store, CloudFileIndex index, CloudSettings settings, BackupSetType backupSet, AbstractDestination destination)
	{
		this.store = store;
		this.index = index;
		this.settings = settings;
		this.backupSet = backupSet;
		this.destination = destination;
	}

	public final void cancel()
	{
		cancelled = true;
	}

	/**
	 * Retention counted in the default time zone.
	 */
	public final MergeResult merge(int retentionDays, JobProgressListener listener) throws CloudDBException
	{
		return mergeByZone(TimeZone.getDefault(), retentionDays, listener);
	}

	/**
	 * Removes the versions of jobs started before the start of the day retentionDays days ago (in
	 * the time zone).
	 */
	public final MergeResult mergeByZone(TimeZone tz, int retentionDays, JobProgressListener listener) throws CloudDBException
	{
		Calendar cal = Calendar.getInstance(tz == null ? TimeZone.getDefault() : tz);
		// With retentionDays 7 on the 20th, the cutoff is midnight at the start of the 13th in the
		// zone; a null zone falls back to the default.
		cal.add(Calendar.DAY_OF_MONTH, -retentionDays);
		TimeUtil.setTimeOfDay(cal, 0, 0, 0, 0);
		String cutoff = TimeUtil.format(cal.getTime(), TimeUtil.JOB_PATTERN);
		return run(cutoff, null, listener);
	}

	/**
	 * Removes the versions of the listed jobs (job IDs).
	 */
	public final MergeResult mergeWithList(TimeZone tz, ArrayList jobs, JobProgressListener listener) throws IOException
	{
		return run(null, jobs == null ? new ArrayList() : jobs, listener);
	}

	private MergeResult run(String cutoff, ArrayList jobs, JobProgressListener listener) throws CloudDBException
	{
		MergeResult result = new MergeResult();
		// the newest version of each path
		HashMap newest = new HashMap();
		ArrayList candidates = new ArrayList();
		for (Iterator it = store.listAll("", (BackupFileFilter) null); it.hasNext();)
		{
			if (cancelled) break;
			BackupFile f = (BackupFile) it.next();
			result.addChecked();
			String job = f.getBackupJob();
			// Versions without a job are counted as checked but are never kept as newest nor
			// deleted.
			if (job == null) continue;
			String path = f.getFullPath();
			BackupFile n = (BackupFile) newest.get(path);
			// Job IDs are compared as strings. Example: versions of one path listed with jobs B,
			// C, A keep C as newest and leave B and A as candidates; an equal job makes the
			// later-listed version a candidate.
			if (n == null || n.getBackupJob().compareTo(job) < 0)
			{
				if (n != null) candidates.add(n);
				newest.put(path, f);
			}
			else
			{
				candidates.add(f);
			}
		}
		for (Iterator it = candidates.iterator(); it.hasNext() && !cancelled;)
		{
			BackupFile f = (BackupFile) it.next();
			String job = f.getBackupJob();
			// the current versions of the backup set are never merged away
			if ("Current".equals(f.getInBackupJob())) continue;
			// With a list, membership alone decides and the cutoff is null; otherwise a job
			// sorting before the cutoff string is expired.
			boolean expired = jobs != null ? jobs.contains(job) : job.compareTo(cutoff) < 0;
			if (!expired) continue;
			store.deleteBackupFile(f);
			result.addDeleted(f.getFileSize());
			if (listener != null) listener.infoEvent(new JobEvent(this, f.getFullPath()));
		}
		// A cancelled run still returns the counts of what was checked and deleted before the
		// stop.
		if (cancelled)
		{
			result.setCancelled();
		}
		if (settings != null && DebugSettings.debug)
		{
			settings.debug("RetentionMerger.run", "[" + backupSet.getName() + "/" + destination.getName() + "] " + result);
		}
		return result;
	}
}

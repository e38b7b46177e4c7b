/*
 * Finds the newest job ID of a job kind for a backup set, either for the whole set or for one
 * destination, by scanning the file names in <home>/<set id>/log/<kind>[/<destination id>].
 * Results are cached per folder path in a map shared by all callers. resetDestination drops the
 * entries of one destination so that the next lookup scans again.
 */
package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The job records of a user home: each kind of job of a backup set leaves its job IDs (times
 * "yyyy-MM-dd-HH-mm-ss", so they sort by time) in &lt;home&gt;/&lt;set id&gt;/log/&lt;kind&gt;,
 * per destination in a sub-folder named by the destination ID. Looked-up IDs are cached until
 * the destination is reset.
 */
public final class JobManager extends BackupRecordStore
{
	private final LogManager log;
	/**
	 * Maps a folder path to its newest job ID; guarded by locking on the map itself.
	 */
	private final HashMap cache = new HashMap();

	public JobManager(LogManager log)
	{
		super(log.getHomeDir());
		this.log = log;
	}

	public final LogManager getLogManager()
	{
		return log;
	}

	private File getJobFolder(String kind, String backupSetId)
	{
		return new File(new File(new File(log.getHomeDir(), backupSetId), "log"), kind);
	}

	private String lastJob(File folder) throws IOException
	{
		String key = folder.getPath();
		synchronized (cache)
		{
			String cached = (String) cache.get(key);
			if (cached != null) return cached;
		}
		// A missing or empty folder yields "", and that empty result is cached as well.
		String last = "";
		if (folder.exists())
		{
			String[] names = folder.list();
			if (names == null)
			{
				throw new IOException("[JobManager] Cannot list " + folder);
			}
			for (int i = 0; i < names.length; i++)
			{
				// Subfolders are skipped, so the per-destination folders inside a kind folder
				// never count as job IDs.
				if (new File(folder, names[i]).isDirectory()) continue;
				String id = names[i];
				int dot = id.indexOf('.');
				// The ID is the name up to its first dot; IDs compare as strings, which follows
				// time order for IDs in the fixed-width time form.
				if (dot > 0) id = id.substring(0, dot);
				if (id.compareTo(last) > 0) last = id;
			}
		}
		synchronized (cache)
		{
			cache.put(key, last);
		}
		return last;
	}

	/**
	 * The latest job ID of the kind for the backup set, "" when there is none.
	 */
	public final String getLastBackupJobId(String kind, String backupSetId) throws IOException
	{
		return lastJob(getJobFolder(kind, backupSetId));
	}

	/**
	 * The latest job ID of the kind for the backup set on the destination, "" when there is none.
	 */
	public final String getLastDestinationBackupJobId(String kind, String backupSetId, String destinationId) throws IOException
	{
		return lastJob(new File(getJobFolder(kind, backupSetId), destinationId));
	}

	/**
	 * Forgets what was looked up for the destination (its jobs changed).
	 */
	public final void resetDestination(AbstractDestination destination)
	{
		if (destination == null) return;
		// Matches the cache keys whose path ends with the destination ID, as the per-destination
		// folder paths always do.
		String suffix = File.separator + destination.getId();
		synchronized (cache)
		{
			for (Iterator it = cache.keySet().iterator(); it.hasNext();)
			{
				if (((String) it.next()).endsWith(suffix)) it.remove();
			}
		}
	}
}

/*
 * Looks for a job's stored index across all destinations of a RemoteBDB$Cloud and builds
 * IndexSource objects for downloading it. exists lists the job's index folder on each destination
 * in turn. It stops at the first name that matches the database, and logs and skips any
 * destination it cannot list. getSource and createDirectSource differ in the flag given to
 * TransferMonitor and in being per-instance or static.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.LocalController;
import com.ixdaria.afc.cloud.TransferMonitor;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.alrero.IndexDatabase;
import com.ixdaria.ani.fsutil.FolderIterator;

/**
 * Finds the index of a backup job on the destinations of an index: the job's index folder (for a
 * sub-index, its folder below the job's "subindex"), downloaded whole.
 */
public class IndexLoader
{
	private final RemoteBDB$Cloud cloud;
	private final String jobId;
	private final BackupSetEvent event;

	public IndexLoader(RemoteBDB$Cloud cloud, String jobId, BackupSetEvent event)
	{
		this.cloud = cloud;
		this.jobId = jobId;
		this.event = event;
	}

	/**
	 * Whether any destination holds the index database in the job's index folder (as it was
	 * stored: under its name, or compressed under the name with its size and time).
	 */
	public boolean exists()
	{
		CloudDestinationSet destinations = cloud.getDestinationList();
		for (int i = 0; i < destinations.size(); i++)
		{
			CloudManager cloudManager = destinations.getCloudManager(i);
			String folder = cloud.getSubIndexFolder(cloudManager, jobId);
			FolderIterator<FileAttribute> it = null;
			try
			{
				it = cloudManager.listFolder(folder);
				// A null iterator is treated as an empty folder.
				while (it != null && it.hasNext())
				{
					String name = it.next().getName();
					// && binds tighter than ||, so a name matches when it equals DB_NAME. It also
					// matches when it starts with DB_NAME plus "." and ends in .gz or .cgz. For a
					// DB_NAME of db, "db.100.gz" matches and "db.tmp" does not.
					if (name.equals(IndexDatabase.DB_NAME) || name.startsWith(IndexDatabase.DB_NAME + ".") && (name.endsWith(".gz") || name.endsWith(".cgz")))
					{
						return true;
					}
				}
			}
			catch (Exception e)
			{
				// A failure on one destination is logged and the loop goes on to the next. exists
				// returns false only when no destination could be listed with a matching name.
				event.fireLogHideInfoEvent("[IndexLoader.exists] Cannot list \"" + folder + "\" on " + cloudManager + ". Reason=" + e.getMessage());
			}
			finally
			{
				if (it != null)
				{
					// Runs on every path, including the early return on a match.
					it.close();
				}
			}
		}
		return false;
	}

	public IndexSource getSource()
	{
		// The true flag for the folder monitor is the only difference from createDirectSource. No
		// single-file source is given.
		return new IndexSource(null, new TransferMonitor(true, "DownloadIndex of job " + jobId), new LocalController());
	}

	/** The source of an index whose files the job's metadata lists (downloaded file by file). */
	public static IndexSource createDirectSource(String jobId, BackupSetEvent event)
	{
		return new IndexSource(null, new TransferMonitor(false, "DownloadIndex of job " + jobId), new LocalController());
	}
}

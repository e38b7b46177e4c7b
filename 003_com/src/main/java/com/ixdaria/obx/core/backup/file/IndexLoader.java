package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.LocalController;
import com.ixdaria.afc.cloud.TransferMonitor;
import com.ixdaria.afc.event.BackupSetEvent;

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

	/** Whether any destination holds the index database in the job's index folder. */
	public boolean exists()
	{
		CloudDestinationSet destinations = cloud.getDestinationList();
		for (int i = 0; i < destinations.size(); i++)
		{
			CloudManager cloudManager = destinations.getCloudManager(i);
			String folder = cloud.getSubIndexFolder(cloudManager, jobId);
			try
			{
				if (cloudManager.exists(folder + cloudManager.getSeparator() + com.ixdaria.alrero.IndexDatabase.DB_NAME))
				{
					return true;
				}
			}
			catch (Exception e)
			{
				event.fireLogHideInfoEvent("[IndexLoader.exists] Cannot look up \"" + folder + "\" on " + cloudManager + ". Reason=" + e.getMessage());
			}
		}
		return false;
	}

	public IndexSource getSource()
	{
		return new IndexSource(null, new TransferMonitor(true, "DownloadIndex of job " + jobId), new LocalController());
	}

	/** The source of an index whose files the job's metadata lists (downloaded file by file). */
	public static IndexSource createDirectSource(String jobId, BackupSetEvent event)
	{
		return new IndexSource(null, new TransferMonitor(false, "DownloadIndex of job " + jobId), new LocalController());
	}
}

/*
 * A Runnable that reads one folder listing of a restore from a cloud file index and stores it in
 * CloudListCache. The key joins the set id, the destination id and the path. Any exception is
 * logged with the path, and no listing is stored for that run.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.alrero.SystemLogger;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SearchCriteria;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists a folder of a restore (or searches below it) from the index into the CloudListCache, under
 * "CloudRestoreListUtil-&lt;set&gt;-&lt;destination&gt;-&lt;path&gt;"; failures go to the system log.
 */
public final class RestoreListTask implements Runnable
{
	private final RestoreSet restoreSet;
	private final String path;
	private final SearchCriteria criteria;
	private final boolean subDir;
	private final CloudFileIndex cloud;
	private final SystemLogger logger;

	public RestoreListTask(RestoreSet restoreSet, String path, int timeout, SearchCriteria criteria, Locale locale, boolean subDir,
			CloudFileIndex cloud, SystemLogger logger)
	{
		this.restoreSet = restoreSet;
		this.path = path;
		this.criteria = criteria;
		this.subDir = subDir;
		this.cloud = cloud;
		this.logger = logger;
	}

	public void run()
	{
		// For example, set "S1", destination "D2" and path "/docs" give
		// "CloudRestoreListUtil-S1-D2-/docs"; a cache reader must build the same string.
		String key = "CloudRestoreListUtil-" + cloud.getBackupSet().getId() + "-" + cloud.getDestination().getId() + "-" + path;
		try
		{
			ArrayList<RestoreFile> files = new ArrayList<RestoreFile>();
			// subDir picks "ALL" instead of "FILE" as the listing kind passed to fetchFiles.
			new CloudRestoreListUtil(cloud).fetchFiles(restoreSet, files, path, null, 0, -1, subDir ? "ALL" : "FILE", criteria, "", "ALL");
			// The list is put only after fetchFiles returns, so a failure part way through stores
			// no partial listing.
			CloudListCache.put(key, files);
		}
		catch (Exception e)
		{
			logger.error("RestoreListTask.run", "Restore", "[" + path + "] " + e.getMessage());
		}
	}
}

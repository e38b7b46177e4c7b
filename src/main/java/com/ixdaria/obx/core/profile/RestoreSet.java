package com.ixdaria.obx.core.profile;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obx.core.restore.RestoreManager;

/**
 * What a restore view of one backup job works on: the restore manager that lists the backup and
 * the job shown ("" = the latest).
 */
public class RestoreSet
{
	private final RestoreManager restoreManager;
	private final String job;

	public RestoreSet(RestoreManager restoreManager, String job)
	{
		this.restoreManager = restoreManager;
		this.job = job;
	}

	public RestoreManager getRestoreManager()
	{
		return restoreManager;
	}

	public String getJob()
	{
		return job;
	}

	/**
	 * The entry of the job at this path, looked up in its folder's listing (names compared
	 * without case, as the backup source may name them); null when there is none.
	 */
	public RestoreFile findFile(String fullPath) throws Exception
	{
		int i = fullPath.lastIndexOf('/');
		String folder = i > 0 ? fullPath.substring(0, i) : "";
		RestoreFile found = null;
		for (RestoreFile rf : restoreManager.listFiles(job, folder, folder, "", "ALL")) {
			if (fullPath.equals(rf.getFullPath())) {
				return rf;
			} else if (found == null && fullPath.equalsIgnoreCase(rf.getFullPath())) {
				found = rf;
			}
		}
		return found;
	}
}

/*
 * Runs a keyword search or a plain listing against a cloud backup index on whichever thread runs
 * it. The outcome goes into the result and failed flags, which the caller reads afterwards. run
 * resets both flags, limits the search to remotePath when it is non-empty, picks the mode, and
 * hands everything to BackupDbLogger.search. cancel forwards to that same searcher.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.FileListOptions;
import com.ixdaria.afc.bfs.cloud.NameHolder;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

final public class CloudSearchFileListTask implements Runnable
{
	private BlockDB indexDb;

	private BlockDB cacheDb;

	private String backupSetId;

	private String timeZoneId;

	private String userLocale;

	private String sessionToken;

	private BackupDbLogger searcher;

	private boolean failed;

	private boolean result;

	private String keyword;

	private String remotePath;

	private CloudFileIndex remoteCloud;

	public CloudSearchFileListTask(String keyword, String remotePath, File tempDestPath, BlockDB indexDb, BlockDB cacheDb, String backupSetId, String timeZoneId, String userLocale, String sessionToken, CloudFileIndex remoteCloud)
	{
		// Required because the searcher wraps it and run reads its destination type name.
		if (remoteCloud == null)
		{
			throw new RuntimeException("[CloudSearchFileListCmd] RemoteBDB.Cloud cannot be null.");
		}

		this.keyword = keyword;
		this.remotePath = remotePath;
		this.indexDb = indexDb;
		this.cacheDb = cacheDb;
		this.backupSetId = backupSetId;
		this.timeZoneId = timeZoneId;
		this.userLocale = userLocale;
		this.sessionToken = sessionToken;
		this.remoteCloud = remoteCloud;
		searcher = new BackupDbLogger(remoteCloud);
	}

	
	public final void cancel()
	{
		if (searcher != null)
		{
			searcher.cancel();
		}
	}

	
	public final void run()
	{
		failed = false;
		// Reset first so a rerun does not report the previous outcome.
		result = false;
		try
		{
			String sErrorID = "";
			ArrayList<NameHolder> alSelectedNodes = new ArrayList<NameHolder>(1);

			// An empty remotePath selects no node, leaving the search unrestricted by path.
			if (!"".equals(remotePath))
			{
				alSelectedNodes.add(new NameHolder(remotePath, ""));
			}
			FileListOptions cc = new FileListOptions(true, timeZoneId, userLocale, sessionToken, Locale.getDefault(), remoteCloud
					.getDestination().getTypeName());
			// mode 1 searches by keyword, mode 2 lists without one
			int searchMode = "".equals(keyword) ? 2 : 1;

			// Keyword "report" gives mode 1 with search string "report"; an empty keyword gives
			// mode 2 with an empty string.
			String sSearchStr = searchMode == 1 ? keyword : "";
			result = searcher.search("", backupSetId, cc, searchMode, sSearchStr, alSelectedNodes,
					cacheDb, indexDb, sErrorID);
		}
		catch (Exception e)
		{
			// result stays false from the reset above whenever failed is set.
			failed = true;
			e.printStackTrace();
		}
	}

	
	public boolean getResult()
	{
		return result;
	}

	
	public boolean isFailed()
	{
		return failed;
	}
}

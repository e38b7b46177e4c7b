/*
 * Wraps one CloudFileIndex for utility jobs. The constructor builds a CloudSettings whose listener
 * forwards info, warning, error and message events to the JobLogger, and builds a
 * RemoteBackupManager over the index with those settings. verify and search walk every row the
 * index storage lists; search can take an already open index table instead. Both check the
 * cancelled flag before each row and stop with CloudInterruptedException once cancel sets it.
 * cancel also passes the cancel on to the manager.
 */
package com.alrero.backup;

import com.alrero.backupcmd.CloudSettings;
import com.alrero.backupcmd.JobProgressListener;
import com.alrero.backupcmd.RemoteBackupManager;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.bfs.FileListOptions;
import com.ixdaria.afc.bfs.SearchOption;
import com.ixdaria.afc.bfs.cloud.BackupDataException;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.bfs.cloud.CloudInterruptedException;
import com.ixdaria.afc.bfs.cloud.CloudManager;
import com.ixdaria.afc.bfs.cloud.CloudOperations;
import com.ixdaria.afc.bfs.cloud.NameHolder;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.JobEvent;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.IndexFile;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckStats;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set's index on one destination, opened for a utility job: the merge manager that works on it
 * (what it logs goes on to the job's log), and the check of the backup data against it.
 */
public final class BackupDbLogger
{
	private final CloudFileIndex index;
	private final JobLogger jobLogger;
	private final RemoteBackupManager manager;
	/**
	 * The flag is volatile, so a verify or search running on another thread sees it at its next
	 * row.
	 */
	private volatile boolean cancelled = false;

	public BackupDbLogger(IndexFile bdb, final JobLogger jobLogger)
	{
		this.index = (CloudFileIndex) bdb;
		this.jobLogger = jobLogger;
		CloudSettings log = new CloudSettings();
		log.addListener(new JobProgressListener()
		{
			// String.valueOf turns a null source or content into the text "null" instead of
			// failing.
			public void infoEvent(JobEvent e) { jobLogger.logInfo(String.valueOf(e.getSource()), String.valueOf(e.getContent())); }
			public void warnEvent(JobEvent e) { jobLogger.logWarning(String.valueOf(e.getSource()), String.valueOf(e.getContent())); }
			public void errorEvent(JobEvent e) { jobLogger.logError(String.valueOf(e.getSource()), String.valueOf(e.getContent())); }
			public void messageEvent(JobEvent e) { jobLogger.printMessage(String.valueOf(e.getContent())); }
		});
		this.manager = new RemoteBackupManager(index, log);
	}

	/** The index opened for a search (its log goes nowhere). */
	public BackupDbLogger(IndexFile bdb)
	{
		this(bdb, new JobLogger());
	}

	public final RemoteBackupManager getManager()
	{
		return manager;
	}

	public final CloudFileIndex getIndex()
	{
		return index;
	}

	public final String getDestinationType()
	{
		return index.getDestinationType();
	}

	/** Where the run's progress and its interruption are told. */
	public final JobLogger getMonitor()
	{
		return jobLogger;
	}

	public final void cancel()
	{
		cancelled = true;
		manager.cancel();
	}

	/**
	 * Checks each backed-up version the index lists against each storage of the destination: its
	 * data must be there, and with crc it must read back whole (decompressed and decrypted with the
	 * set's key) at its original size. Each fault is logged as an error and counted; the index
	 * itself must list.
	 */
	public final IntegrityCheckStats verify(boolean crc) throws CloudException, BackupDataException
	{
		IntegrityCheckStats stats = new IntegrityCheckStats();
		String setId = index.getBackupSet().getId();
		String key = index.getBackupSet().getEncryptionKey();
		CloudDestinationSet storages = index.getCloudDestinations();
		Iterator rows;
		try
		{
			rows = index.getCloudStorage().listAll("", (BackupFileFilter) null);
		}
		catch (Exception e)
		{
			// Any listing failure is rethrown as BackupDataException carrying the set id, so
			// callers see one exception type for an unreadable index.
			throw new BackupDataException("[BackupDbLogger.verify] Cannot list the index of " + setId + ": " + e.getMessage());
		}
		while (rows.hasNext())
		{
			if (cancelled) throw new CloudInterruptedException("[BackupDbLogger.verify] Interrupted.");
			BackupFile bf = (BackupFile) rows.next();
			// Folders, deleted entries and links are skipped before counting, so fileCount and
			// fileSize cover regular versions only.
			if (bf.isDir() || bf.isDeleted() || bf.isLink()) continue;
			stats.fileCount++;
			stats.fileSize += bf.getFileSize();
			// The data path joins the set id, the version's backup job and its full path, so each
			// version of a file is checked on its own.
			String path = CloudManager.getDataPath(setId, bf.getBackupJob(), bf.getFullPath());
			for (com.ixdaria.afc.cloud.CloudManager storage : storagesOf(storages))
			{
				// Without crc, only presence is tested; with crc, a version that exists is also
				// read back. Example: with two storages and a version missing from the second, one
				// "missing" error is logged and its size is added to the remote bytes once.
				String fault = storage.exists(path) ? (crc ? readFault(storage, bf, setId, key) : null) : "missing";
				if (fault != null)
				{
					jobLogger.logError("BackupDbLogger.verify", "[" + bf.getBackupJob() + "] " + bf.getFullPath() + ": " + fault);
				}
				else
				{
					stats.addRemoteBytes(bf.getFileSize());
				}
			}
		}
		return stats;
	}

	/**
	 * Searches the current versions of the set's files (the rows of indexDb when the caller holds
	 * the index table open, else the index on the destination) below the selected folders (all
	 * when none is selected; only their own entries unless the options are recursive): mode 1 keeps
	 * those whose name matches the keyword (wildcards * and ?, ignoring case), mode 2 every one.
	 * The hits go into cacheDb, which is committed; true when there is any.
	 */
	public final boolean search(String profileId, String backupSetId, FileListOptions options, int mode, String keyword,
			List<NameHolder> selected, BlockDB cacheDb, BlockDB indexDb, String errorId) throws Exception
	{
		SearchOption match = new SearchOption(mode == 1, keyword, "", "", options.getLocale(), options.getDestinationType());
		// When an index table is already open it is iterated directly, and the remote listing is
		// not made.
		Iterator rows = indexDb != null ? indexDb.iterator() : index.getCloudStorage().listAll("", (BackupFileFilter) null);
		boolean found = false;
		while (rows.hasNext())
		{
			if (cancelled) throw new CloudInterruptedException("[BackupDbLogger.search] Interrupted.");
			BackupFile bf = (BackupFile) rows.next();
			// A row is kept only when it is the current version, not deleted, below a selected
			// folder and matching the keyword; failing any one of these tests skips it.
			if (!"Current".equals(bf.getInBackupJob()) || bf.isDeleted() || !isBelow(bf.getFullPath(), selected, options.isRecursive())
					|| !match.matches(bf.getName()))
				continue;
			// The cache key joins the row's backup job value with the file itself.
			cacheDb.insert(new BackupFileKey(bf.getInBackupJob(), bf), bf);
			found = true;
		}
		// The commit runs even when nothing was found, so cacheDb ends committed either way.
		cacheDb.commit();
		return found;
	}

	private static boolean isBelow(String path, List<NameHolder> folders, boolean recursive)
	{
		// An empty selection means the whole set is searched.
		if (folders.isEmpty()) return true;
		for (NameHolder folder : folders)
		{
			if (CloudOperations.below(path, folder.getName(), recursive)) return true;
		}
		return false;
	}

	/** The storage managers of a destination, in its order. */
	public static List<com.ixdaria.afc.cloud.CloudManager> storagesOf(CloudDestinationSet storages)
	{
		List<com.ixdaria.afc.cloud.CloudManager> out = new ArrayList<com.ixdaria.afc.cloud.CloudManager>();
		// The loop has no bound of its own. It ends at the first index for which getCloudManager
		// throws IndexOutOfBoundsException, so a destination with no storages gives an empty list.
		for (int i = 0; ; i++)
		{
			try
			{
				out.add(storages.getCloudManager(i));
			}
			catch (IndexOutOfBoundsException e)
			{
				return out;
			}
		}
	}

	/** Why the version does not read back whole, or null. */
	private String readFault(com.ixdaria.afc.cloud.CloudManager storage, BackupFile bf, String setId, String key)
	{
		try
		{
			// A reader is built for each storage, so the version is decoded from that storage's
			// own copy using the set's key.
			InputStream in = new CloudManager("", 0L, storage, index.getCloudStorage(), setId).openVersion(bf, key);
			long read = 0;
			try
			{
				byte[] buf = new byte[8192];
				// The loop ends when read returns 0 or -1. It counts the bytes only, and the data
				// itself is discarded.
				for (int n; (n = in.read(buf)) > 0; ) read += n;
			}
			finally
			{
				in.close();
			}
			// A version with no recorded original size is compared with its stored size. Example:
			// original size 0 and file size 4096 means 4096 bytes are expected.
			long expected = bf.getOriginalFileSize() > 0 ? bf.getOriginalFileSize() : bf.getFileSize();
			return read == expected ? null : "read " + read + " bytes of " + expected;
		}
		catch (Exception e)
		{
			// Any failure while opening or reading becomes a fault string, so one bad version
			// never stops the check of the others.
			return "unreadable (" + e.getMessage() + ")";
		}
	}
}

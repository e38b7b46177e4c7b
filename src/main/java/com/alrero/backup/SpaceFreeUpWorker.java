/*
 * Applies a set's retention policy on one destination, then deletes from every storage the data of
 * each version that left the index. It lists the index's versions before and after
 * RetentionPolicyApplier runs, so the difference is what the policy dropped. run stores the logger
 * that cancel uses, so cancel does nothing before run.
 */
package com.alrero.backup;

import com.alrero.backupcmd.RetentionPolicyApplier;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.cloud.CloudManager;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Frees space on one destination by the set's retention policy: the versions of jobs older than the
 * retention period leave the index (RetentionPolicyApplier), and their data leaves the
 * destination's storages.
 */
public final class SpaceFreeUpWorker
{
	private final WorkingDirCleaner cleaner;
	private BackupDbLogger bdb;

	public SpaceFreeUpWorker(WorkingDirCleaner cleaner, String workDir)
	{
		this.cleaner = cleaner;
	}

	/** The versions the index holds, as "job\npath". */
	private static Set<String> versions(CloudFileIndex index) throws Exception
	{
		Set<String> out = new HashSet<String>();
		for (Iterator it = index.getCloudStorage().listAll("", (BackupFileFilter) null); it.hasNext();)
		{
			BackupFile bf = (BackupFile) it.next();
			// A newline separates job and path so the pair fits in one set entry. run splits at
			// the first newline, so a newline inside the path survives.
			out.add(bf.getBackupJob() + "\n" + bf.getFullPath());
		}
		return out;
	}

	public final void run(BackupDbLogger bdb, BackupSet bs, AbstractDestination dest) throws Exception
	{
		this.bdb = bdb;
		CloudFileIndex index = bdb.getIndex();
		// This snapshot is taken before apply; its difference from the later snapshot is what the
		// retention policy removed.
		Set<String> removed = versions(index);
		new RetentionPolicyApplier(cleaner.getRecords(), bdb.getDestinationType()).apply(bdb.getManager(), (BackupSetType) bs, dest);
		// For example, before {J1\na, J2\na} and after {J2\na} leave {J1\na}.
		removed.removeAll(versions(index));
		CloudDestinationSet storages = index.getCloudDestinations();
		for (String v : removed)
		{
			int cut = v.indexOf('\n');
			// For example, "J1\n/data/a.txt" gives job "J1" and path "/data/a.txt".
			String path = CloudManager.getDataPath(bs.getID(), v.substring(0, cut), v.substring(cut + 1));
			for (com.ixdaria.afc.cloud.CloudManager storage : BackupDbLogger.storagesOf(storages))
			{
				// An exception here stops the loop, so later removed versions stay in storage even
				// though the index no longer lists them.
				storage.delete(path);
			}
		}
	}

	public final void cancel()
	{
		if (bdb != null) bdb.getManager().cancel();
	}
}

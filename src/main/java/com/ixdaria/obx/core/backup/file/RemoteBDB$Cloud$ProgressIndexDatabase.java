/*
 * Extends the library's IndexDatabase so that the totals it reports reach the owning cloud handle.
 * The constructor hands every argument except cloud, unchanged, to the superclass. onTotals
 * forwards each total, in the same order, to RemoteBDB$Cloud.addProgressTo, with the kept cloud as
 * the first argument. Nothing is summed or stored here.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileIndex;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.Map;

/**
 * The database of an index handle: the totals it finds go into the handle's progress.
 */
class RemoteBDB$Cloud$ProgressIndexDatabase extends com.ixdaria.alrero.IndexDatabase
{
	private final RemoteBDB$Cloud cloud;

	/**
	 * Java runs the super constructor first, so cloud is assigned only after it returns; any call
	 * into this object made while the superclass constructor runs sees cloud as null. Failures of
	 * that constructor reach the caller as IndexDbException.
	 */
	RemoteBDB$Cloud$ProgressIndexDatabase(RemoteBDB$Cloud cloud, BackupFileIndex owner, String userId, String backupSetId, String backupSetName, boolean readOnlySet, File folder,
		String mode, BackupSetEvent event, CloudDestinationSet destinations, BackupFileFilter filter, int hostSequence, boolean create, boolean remoteMainIndex,
		boolean indexCheck, boolean hasLocalIndex, Map<String, String> indexInfo) throws com.ixdaria.afc.bfs.cloud.IndexDbException
	{
		super(owner, userId, backupSetId, backupSetName, readOnlySet, folder, mode, event, destinations, filter, hostSequence, create, remoteMainIndex, indexCheck,
			hasLocalIndex, indexInfo);
		this.cloud = cloud;
	}

	@Override
	protected void onTotals(String step, long totalFileCount, long backupFileCount, long uploadedFileCount, long totalFileSize, long backupFileSize,
		long uploadedFileSize, long lastUpdatedTime)
	{
		RemoteBDB$Cloud.addProgressTo(cloud, step, totalFileCount, backupFileCount, uploadedFileCount, totalFileSize, backupFileSize, uploadedFileSize,
			lastUpdatedTime);
	}
}

/*
 * Adapts an Exchange message backup to MAPIBackupFile, passing the MAPIExMessageBackupManager
 * through and filling the other MAPI-specific constructor slots with null.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.adt.FileNode;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.core.backup.file.BackupStatUpdater;
import com.ixdaria.obx.core.backup.file.MAPIBackupFile;

public class ExchangeBackupFile extends MAPIBackupFile
{
	public ExchangeBackupFile(BackupSetEvent event, BackupSet bset, String srcPath, FileNode vmFile, String displayPath, BackupFileCloud bfCloud, MAPIExMessageBackupManager mapiEx2010BkmgrObj, BackupStatUpdater taskSummary, String hostName, int iBackupPathNum, boolean dplsOrScanner)
	{
		// bset must not be null because its project info is read first; vmFile is passed where the
		// other backup files pass their file node.
		super(bset.getProjectInfo(), event, bset, srcPath, vmFile, displayPath, bfCloud, null, mapiEx2010BkmgrObj, taskSummary, hostName, iBackupPathNum, null, dplsOrScanner);
	}
}

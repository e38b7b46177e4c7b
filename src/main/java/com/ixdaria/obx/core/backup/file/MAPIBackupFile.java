/*
 * Overrides delta generation for mail items. Before the usual delta is built, the item is saved
 * through the MAPI backup manager into a folder per set below the working directory. The saved
 * message file then replaces the source path and size passed to the superclass. All other delta
 * work stays with AbstractBackupFile.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.adt.FileMonitor;
import com.ixdaria.afc.adt.FileNode;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.DeltaProcess;
import com.ixdaria.afc.delta.DeltaProcessException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A mail item of an Exchange mailbox set (MAPI): the set's MAPI backup manager saves the message
 * into the set's folder under the working folder, and the delta is made of the saved message.
 */
public class MAPIBackupFile extends AbstractBackupFile
{
	public MAPIBackupFile(ProjectInfo info, BackupSetEvent event, BackupSet bset, String srcPath, FileNode dpFile, String displayPath,
		BackupFileCloud bfCloud, FileMonitor fileMonitor, MAPIExMessageBackupManager msgBackupMgr, BackupStatUpdater taskSummary,
		String hostName, int iBackupPathNum, BackupSessionContext sessionContext, boolean dplsOrScanner)
	{
		super(info, event, bset, srcPath, dpFile, displayPath, bfCloud, fileMonitor, msgBackupMgr, taskSummary, hostName, iBackupPathNum,
			sessionContext, dplsOrScanner);
	}

	@Override
	protected DeltaGenerator genDelta(DeltaProcess delta, String sFilePath, boolean bIsShortcut, boolean bIsZeroByteFile, String sDisplayPath,
		long lUpdatedFileSize, File fDelta, InputStream is, long lMaxDeltaSize, String sVersionDate, BackupSessionContext context,
		String previousVerFileName, BackupFile sourceFile, BackupFileLocal localSourceFile, boolean bPartialfilesSupported)
		throws DeltaProcessException, IOException
	{
		// Without a manager no message can be saved, so the version fails with IOException before
		// any file or folder is touched.
		if (msgBackupMgr == null)
			throw new IOException("No MAPI backup manager created");
		// There is one folder per set, named by the set ID, below the working folder. mkdirs does
		// nothing when the folder already exists.
		File folder = new File(backupSet.getWorkingDir(), backupSet.getID());
		folder.mkdirs();
		// The parent of the item's full path is passed as the message's location. The saved name
		// is the current time in milliseconds plus "_upload", so repeated saves of an item differ
		// by name.
		String saved = msgBackupMgr.saveToMessage(new File(localSourceFile.getFullPath()).getParent(), localSourceFile.getExMailId(),
			folder.getAbsolutePath(), System.currentTimeMillis() + "_upload");
		// The saved file's path and current length replace sFilePath and lUpdatedFileSize, so the
		// superclass works on the saved message. All other arguments pass through unchanged.
		return super.genDelta(delta, saved, bIsShortcut, bIsZeroByteFile, sDisplayPath, new File(saved).length(), fDelta, is, lMaxDeltaSize,
			sVersionDate, context, previousVerFileName, sourceFile, localSourceFile, bPartialfilesSupported);
	}
}

/*
 * Customizes AbstractBackupFile for differential Microsoft SQL Server backups. createRequestTask
 * and createDefaultRequestTask hand the per-file work to DifferentialBackupTask and
 * DifferentialLocalBackupTask. genDelta builds a range-based DeltaFileGenerator for MSSQL partial
 * files that carry ranges, and defers to the parent for everything else. DifferentialDeltaListener
 * is registered on taskMonitor only on that range path, and it reads this object's backupMode and
 * delta counters.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.adt.FileNode;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.DeltaProcess;
import com.ixdaria.afc.delta.DeltaProcessException;
import com.ixdaria.afc.delta.TaskListener;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.DatabaseFileInputStream;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.afc.microsoft.ifdv3.mssql.DeltaFileGenerator;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obcs.BackupTypeNames;
import com.ixdaria.obx.core.backup.file.AbstractBackupFile;
import com.ixdaria.obx.core.backup.file.BackupRequestTask;
import com.ixdaria.obx.core.backup.file.BackupSessionContext;
import com.ixdaria.obx.core.backup.file.BackupStatUpdater;
import com.ixdaria.obx.core.backup.file.BackupUpdater;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DifferentialBackupFile extends AbstractBackupFile
{
	/**
	 * Localized display name of the differential mode; DifferentialDeltaListener puts it into each
	 * progress message.
	 */
	String backupMode = BackupTypeNames.getDisplayName("DIFFERENTIAL");
	private String backupType;

	/**
	 * Holds this object as its owner, and receives progress only after genDelta adds it to
	 * taskMonitor.
	 */
	protected TaskListener listener = new DifferentialDeltaListener(this);

	public DifferentialBackupFile(BackupSetEvent event, BackupSet bset, String srcPath, FileNode dpFile,
								  String displayPath, BackupFileCloud bfCloud, BackupStatUpdater taskSummary, String hostName,
								  int iBackupPathNum, String backupType, boolean dplsOrScanner)
	{
		// bset must not be null, since its project info is read in this call.
		super(bset.getProjectInfo(), event, bset, srcPath, dpFile, displayPath, bfCloud, taskSummary, hostName,
				iBackupPathNum, dplsOrScanner);
		this.backupType = backupType;
	}

	@Override
	protected BackupRequestTask createRequestTask(BackupFileLocal localdpFile, String displayPath)
	{
		return new DifferentialBackupTask(this, localdpFile, displayPath, this.bfCloud, this.fileMonitor);
	}

	@Override
	protected BackupRequestTask createDefaultRequestTask(BackupFileLocal localdpFile)
	{
		return new DifferentialLocalBackupTask(this, localdpFile, this.bfCloud, this.fileMonitor);
	}

	@Override
	public boolean isRawDataFile(BackupFileLocal dpFile)
	{
		String dpFileName = dpFile.getName();

		// Differential and database data files count as raw data, component and writer XML files
		// never do, and any other name follows the parent's rule.
		if (SQLServerMgr.isDifferentialFile(dpFileName) || SQLServerMgr.isDatabaseFile(dpFileName))
		{
			return true;
		}
		else if (SQLServerMgr.isComponentXML(dpFileName) || SQLServerMgr.isWriterXML(dpFileName))
		{
			return false;
		}
		return super.isRawDataFile(dpFile);
	}
	
	@Override
	protected DeltaGenerator genDelta(DeltaProcess delta,
						   String sFilePath,
						   boolean bIsShortcut,
						   boolean bIsZeroByteFile,
						   String sDisplayPath,
						   long lUpdatedFileSize,
						   File fDelta,
						   InputStream is,
						   long lMaxDeltaSize,
						   String sVersionDate,
						   BackupSessionContext context,
						   String previousVerFileName,
						   BackupFile sourceFile,
						   BackupFileLocal localSourceFile,
						   boolean bPartialfilesSupported) throws DeltaProcessException, IOException
	{
		try
		{
			// Only MSSQL partial files take the range path; a range list equal to the empty string
			// falls through to the parent's generator below.
			if (localSourceFile.isMSSQLPartialFile() && localSourceFile instanceof BackupFileLocal)
			{
				if (!"".equals(((BackupFileLocal)localSourceFile).getRanges()))
				{
					// Version info is set before the generator exists, and the listener is added
					// so that the generator's progress events update this file's counters.
					setVersionInfo(sVersionDate, sDisplayPath);
					BackupUpdater backupUpdater = createBackupUpdater(sourceFile, localSourceFile, sDisplayPath);

					DatabaseFileInputStream mdfs = new DatabaseFileInputStream(sFilePath);
					taskMonitor.addListener(this.listener);
					return new DeltaFileGenerator(delta, taskMonitor, sFilePath, lUpdatedFileSize, sDisplayPath, fDelta, is, mdfs,
							lMaxDeltaSize, backupSet.isOpenDirectEnabled(), false, bPartialfilesSupported, backupUpdater,
							((BackupFileLocal)localSourceFile).getRanges());
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure on the range path, including a null localSourceFile, logs this message
			// and is rethrown unchanged; the parent call below is outside the try, so its failures
			// do not pass through this catch.
			taskMonitor.fireInfoEvent(ObcRes.RES.getMessage("REQUIRE_BACKUP_NOT_FOUND"));
			throw t;
		}

		return super.genDelta(delta, sFilePath, bIsShortcut, bIsZeroByteFile, sDisplayPath, lUpdatedFileSize, fDelta, is, lMaxDeltaSize, sVersionDate, context, previousVerFileName, sourceFile,
				localSourceFile, bPartialfilesSupported);
	}

	@Override
	protected boolean canCopyPartialFile(BackupFileLocal dpFile)
	{
		// A version of 10049, or any MSSQL partial file, gives false without asking the parent.
		if ((dpFile.getVersion() >= 10050) && !dpFile.isMSSQLPartialFile())
		{
			return super.canCopyPartialFile(dpFile);
		}
		else
		{
			return false;
		}
	}

	@Override
	protected boolean isApplicationFile(BackupFileLocal dpFile)
	{
		// Every file of this set counts as an application file.
		return true;
	}
	
	@Override
	protected boolean checkTargetBackupFile(DeltaProcess delta, BackupFile sourceFile)
	{
		// only the DATABASE backup type goes on to the parent's check
		if (!"DATABASE".equals(backupType))
		{
			// A null backupType also lands here, because equals on the literal accepts null.
			return true;
		}
		
		return super.checkTargetBackupFile(delta, sourceFile);
	}
}

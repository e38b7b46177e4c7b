/*
 * Produces the delta generator for Hyper-V virtual disk files and answers the raw-data and
 * target-check questions for the set. genDelta first resolves the effective backup type. For a
 * virtual disk it then chooses a full-disk generator, an RCT generator for 2016-or-later sets, or
 * a CBT generator built from the ChangeTracker's changed disks, and it falls back to the full
 * generator on an IOException; other files go to the parent. resolveBackupType is shared with
 * checkTargetBackupFile so both use the same type, and HyperVDeltaListener is registered on
 * taskMonitor only for RCT and CBT generation.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.adt.FileNode;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.DeltaProcess;
import com.ixdaria.afc.delta.DeltaProcessException;
import com.ixdaria.afc.delta.TaskListener;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking$CBTDisk;
import com.ixdaria.afc.microsoft.MSHyperVMgr;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.microsoft.VirtualHardDisk$DiskFileInputStream;
import com.ixdaria.afc.microsoft.ifdv3.msvm.DeltaFileGenerator$CBT;
import com.ixdaria.afc.microsoft.ifdv3.msvm.DeltaFileGenerator$RCT;
import com.ixdaria.afc.microsoft.ifdv3.msvm.FullDeltaFileGenerator;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obcs.ChangeTracker;
import com.ixdaria.obx.core.backup.file.AbstractBackupFile;
import com.ixdaria.obx.core.backup.file.BackupSessionContext;
import com.ixdaria.obx.core.backup.file.BackupStatUpdater;
import com.ixdaria.obx.core.backup.file.BackupUpdater;
import com.ixdaria.obx.core.backup.hotUpload.HotUploadConfig;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * An extension of the AbstractBackupFile class specific to the handling of
 * backup operations related to Microsoft Hyper-V.
 */
public class HyperVBackupFile extends AbstractBackupFile
{
	/**
	 * Owned by this object; it is added to taskMonitor only for RCT and CBT generation, where it
	 * turns progress events into log lines and size counter updates.
	 */
	protected TaskListener listener = new HyperVDeltaListener(this);
	/**
	 * Source of the changed-disk lists per virtual disk path, read only on the incremental
	 * branches.
	 */
	private ChangeTracker changeTracker;
	/**
	 * Configured type, compared here against "DATABASE", "INCREMENTAL" and "NOTDEFINED"; the
	 * effective type comes from resolveBackupType.
	 */
	private String backupType;
	
 	public HyperVBackupFile(BackupSetEvent evt, BackupSet bset, String srcPath, FileNode dpFile, String displayPath,
							BackupFileCloud bfCloud, BackupStatUpdater taskSummary, String hostName, int iBackupPathNum, ChangeTracker changeTracker, String backupType, boolean dplsOrScanner)
	{
		super(bset.getProjectInfo(), evt, bset, srcPath, dpFile, displayPath, bfCloud, taskSummary, hostName, iBackupPathNum, dplsOrScanner);
		this.changeTracker = changeTracker;
		this.backupType = backupType;
	}

	/**
	 * Returns false for component and writer XML files and true for virtual
	 * disk files.
	 *
	 * @param dpFile
	 * @return true, if the file is a virtual disk file
	 */
	@Override
	public boolean isRawDataFile(BackupFileLocal dpFile)
	{
		// The extension type is tested first, so component and writer XML files return false
		// before the virtual disk path test is reached.
		if ("COMPONENT_XML_TYPE".equals(dpFile.getExtType())
			|| "WRITER_META_XML_TYPE".equals(dpFile.getExtType()))
		{
			return false;
		}
		else if (MSVMManager.isVirtualDiskFile(dpFile.getFullPath()))
		{
			return true;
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
		// resolve the backup type just in case the deduplication setting is turned off
		String type = resolveBackupType(delta, sourceFile);

		// log the message for info
		if ("NOTDEFINED".equals(backupType)) {
			// The hidden log records the type chosen when none was configured, or when disabled
			// deduplication overrode the configured type.
			eventHandler.fireLogHideInfoEvent("Backup type is not defined, backup by " + type);
		} else if (!type.equals(backupType) && !delta.isDeduplicationEnabled()) {
			eventHandler.fireLogHideInfoEvent("Deduplication settings disabled / deduplication module disabled, backup by " + type);
		}

		// Only virtual disk paths get special handling; any other file uses the parent's generator
		// at the end.
		if (MSHyperVMgr.isVirtualDiskFile(sFilePath))
		{
			setVersionInfo(sVersionDate, sDisplayPath);
			// initialize input stream
			VirtualHardDisk$DiskFileInputStream fin = new VirtualHardDisk$DiskFileInputStream(sFilePath);
			
			// A resolved DATABASE type, or a source file that is not IFDv3, means a full read of
			// the disk even when change data exists.
			if ("DATABASE".equals(type)
				||!sourceFile.isIFDv3()) 
			{
				return createFullDeltaGenerator(delta, sFilePath, sDisplayPath, lUpdatedFileSize, localSourceFile, fin, taskMonitor);
			} 
			
			try
            {
                if (HotUploadConfig.debug)
                {
                	eventHandler.fireLogInfoEvent("[RequestGenerator] genDelta sFilePath=" + sFilePath + " lUpdatedFileSize " + lUpdatedFileSize + " sDisplayPath=" + sDisplayPath + " fDelta ="+ fDelta.getAbsolutePath() + " lMaxDeltaSize="+lMaxDeltaSize);
                }
                // May be null or empty; on the RCT and older CBT branches either case ends in an
                // exception, while the cluster branch ignores it.
                ArrayList<AbstractChangeBlockTracking$CBTDisk> changes = changeTracker.getChangedDisks(sFilePath);
				String applicationVersion = backupSet.getApplicationVersion();
				BackupUpdater backupUpdater = createBackupUpdater(sourceFile, localSourceFile, sDisplayPath);
				// The 2016-or-later test runs first, so the cluster branch is reached only when it
				// is false.
				if (MSVMManager.isHyperV2016orLaterBackupSet(applicationVersion))
				{
					if (changes != null&&changes.size()!=0)
					{
						taskMonitor.addListener(this.listener);
						eventHandler.fireLogInfoEvent(ObcRes.RES.getMessage("BACKUP_USING_REFERENCE_POINT", sDisplayPath, sourceFile.getChangeToken()));
						// RCT uses only the first changed-disk entry, with the source file's
						// change token as the reference point.
						return new DeltaFileGenerator$RCT(backupSet.getID(), delta, taskMonitor, sFilePath, lUpdatedFileSize, sDisplayPath, fDelta, is, fin, lMaxDeltaSize, previousVerFileName, sourceFile.getActualOrgFileSizeLong(), backupSet.isRunDirectEnabled(destination), backupSet.isOpenDirectEnabled(), false, bPartialfilesSupported, backupUpdater, changes.get(0), String.valueOf(sourceFile.getChangeToken()));
					}
					else
					{
						throw new DeltaProcessException("No CBT Log Files found for backup");
					}
				}
				else if (MSVMManager.isClusterBackupSet(backupSet.getApplicationVersion()))
				{
					eventHandler.fireLogInfoEvent(ObcRes.RES.getMessage("CBT_NOT_RUN_ON_CLUSTER_BACKUP_SET"));
					// Cluster sets back up the full disk here, even when change data was found.
					return createFullDeltaGenerator(delta, sFilePath, sDisplayPath, lUpdatedFileSize, localSourceFile, fin, taskMonitor);
				}
				else if (changes != null&&changes.size()!=0)
				{
					taskMonitor.addListener(this.listener);
					// Older hosts pass the whole changed-disk list to the CBT generator.
					return new DeltaFileGenerator$CBT(backupSet.getID(), delta, taskMonitor, sFilePath, lUpdatedFileSize, sDisplayPath, fDelta, is, fin, lMaxDeltaSize, previousVerFileName, sourceFile.getActualOrgFileSizeLong(), backupSet.isRunDirectEnabled(destination), backupSet.isOpenDirectEnabled(), false, bPartialfilesSupported, backupUpdater, changes);					
				}
				else
				{
					throw new DeltaProcessException("No CBT Log Files found for backup");
				}
            }
            catch(IOException e)
            {
                // An IOException from the change tracker or a generator constructor is logged as a
                // warning and becomes a full-disk backup instead of a failure.
                taskMonitor.fireWarnEvent(ObcRes.RES.getMessage("FAILED_TO_RUN_CBT", e.getMessage()));
                return createFullDeltaGenerator(delta, sFilePath, sDisplayPath, lUpdatedFileSize, localSourceFile, fin, taskMonitor);
            }
		}
		return super.genDelta(delta, sFilePath, bIsShortcut, bIsZeroByteFile, sDisplayPath, lUpdatedFileSize, fDelta, is, lMaxDeltaSize, sVersionDate, context, previousVerFileName, sourceFile, localSourceFile, bPartialfilesSupported);
	}

	/**
	 * Callers pass the local source file as sourceFile, which becomes the second argument of
	 * createBackupUpdater with a null first; nulls and Long.MAX_VALUE fill the slots where the
	 * generators above take the delta file, the previous stream and the maximum delta size.
	 */
	private FullDeltaFileGenerator createFullDeltaGenerator(DeltaProcess delta, String sFilePath, String sDisplayPath, long lUpdatedFileSize, BackupFile sourceFile, VirtualHardDisk$DiskFileInputStream fin, TaskMonitor listener) throws IOException
	{
		return new FullDeltaFileGenerator(delta, listener, sFilePath, lUpdatedFileSize, sFilePath, null, null, fin, Long.MAX_VALUE, false, true, true, createBackupUpdater(null, sourceFile, sDisplayPath));
	}
	
	@Override
	protected boolean checkTargetBackupFile(DeltaProcess delta, BackupFile sourceFile)
	{
		// Uses the resolved type, so disabling deduplication turns the type into DATABASE and
		// makes the parent's check run.
		if (!"DATABASE".equals(resolveBackupType(delta, sourceFile))) 
		{
			return true;
		}
		
		return super.checkTargetBackupFile(delta, sourceFile);
	}
	
	/**
	 * Disabled deduplication forces DATABASE; otherwise NOTDEFINED becomes INCREMENTAL for an
	 * IFDv3 source file and DATABASE for a non-IFDv3 or null one, and any other value is returned
	 * unchanged. For example, NOTDEFINED with deduplication on and an IFDv3 source gives
	 * INCREMENTAL. delta must not be null.
	 */
	private String resolveBackupType(DeltaProcess delta, BackupFile sourceFile)
	{
		String type = backupType;
		
		// check if deduplication setting is on
		if (!delta.isDeduplicationEnabled())
		{
        	// if not, force use database
        	type = "DATABASE";
		}

		// check if backup type is not defined
		if ("NOTDEFINED".equals(type))
		{
			if (sourceFile != null)
			{
				if (sourceFile.isIFDv3()) 
				{
					type = "INCREMENTAL";
				} 
				else 
				{
					type = "DATABASE";
				}
			}
			else
			{
				type = "DATABASE";
			}
		}
		
		return type;
	}
}

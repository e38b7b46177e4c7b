/*
 * Builds the delta generator for VMware disk files by opening them through VmwareStreamProvider,
 * which can return a VDDK delta stream. When it does, genDelta wraps that stream in a zero-fill
 * generator if it used its fallback, or in a map-input generator otherwise, and registers
 * VmwareDeltaListener on taskMonitor. Any other stream is closed and the parent's generator is
 * used. resolveBackupType gives genDelta, the stream opening and checkTargetBackupFile one
 * effective type, and getVMwareUtil hands the parent a freshly built provider.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.adt.FileNode;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.tmp.ResumeKit;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.DeltaProcess;
import com.ixdaria.afc.delta.DeltaProcessException;
import com.ixdaria.afc.delta.TaskListener;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.vmware.IConstants;
import com.ixdaria.afc.vmware.VMHost;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.alrero.core.profile.VMwareStreamUtil;
import com.ixdaria.obcs.VddkDeltaStream;
import com.ixdaria.obcs.VddkMapInputStream;
import com.ixdaria.obcs.VddkZeroFillStream;
import com.ixdaria.obx.core.backup.file.AbstractBackupFile;
import com.ixdaria.obx.core.backup.file.BackupSessionContext;
import com.ixdaria.obx.core.backup.file.BackupStatUpdater;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.UploadType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class VmwareBackupFile extends AbstractBackupFile
{
	protected TaskListener listener = new VmwareDeltaListener(this);

	/**
	 * Host handle given to each provider; only a VmContext host lets the provider try a delta
	 * stream.
	 */
	private VMHost vmHost;
	private String backupType;

	public VmwareBackupFile(BackupSetEvent evt, BackupSet bset, String srcPath, FileNode vmFile, String displayPath, BackupFileCloud bfCloud, VMHost vmHost, BackupStatUpdater taskSummary, String hostName, int iBackupPathNum, String backupType, boolean dplsOrScanner)
	{
		super(bset.getProjectInfo(), evt, bset, srcPath, vmFile, displayPath, bfCloud, null, null, taskSummary, hostName, iBackupPathNum, null, dplsOrScanner);

		this.vmHost = vmHost;
		this.backupType = backupType;
	}

	@Override
	public void resume(ResumeKit resumeKit, boolean allowHighPerformanceMode) throws BdbException
	{
		// Runs first so that the upload type restored by the parent is then overwritten with
		// UNKNOWN.
		super.resume(resumeKit, allowHighPerformanceMode);

		// reset the upload type after resuming
		setUploadType(UploadType.UNKNOWN);
	}
	
	@Override
	protected DeltaGenerator genDelta(DeltaProcess delta,
						   String srcPath,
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
			eventHandler.fireLogHideInfoEvent("Backup type is not defined, backup by " + type);
		} else if (!type.equals(backupType) && !delta.isDeduplicationEnabled()) {
			eventHandler.fireLogHideInfoEvent("Deduplication settings disabled / deduplication module disabled, backup by " + type);
		}
		
		// Shortcuts never open a disk stream and go straight to the parent.
		if (!bIsShortcut)
		{
			InputStream in = null;
			VMwareStreamUtil util = createStreamProvider(localSourceFile, delta);
			try
			{
				in = util.openInputStream(srcPath, type);
			}
			catch (Throwable w)
			{
				// Any failure while opening, unchecked ones included, surfaces as an IOException
				// carrying only the original message.
				throw new IOException(w.getMessage());
			}

			// Only a VDDK delta stream gets a VMware generator; that stream is passed on and not
			// closed here.
			if (in instanceof VddkDeltaStream)
			{
				setVersionInfo(sVersionDate, sDisplayPath);
				taskMonitor.addListener(listener);

				// A stream that used its fallback is zero-filled with no delta file, previous
				// stream or source file; otherwise sourceFile must not be null, because its IFDv3
				// delta flag is read.
				if (((VddkDeltaStream) in).isFallbackUsed())
					return new VddkZeroFillStream(delta, taskMonitor, srcPath, lUpdatedFileSize, sDisplayPath, null, null, (VddkDeltaStream) in, -1, Long.MAX_VALUE, false, false, true, true, createBackupUpdater(null, localSourceFile, sDisplayPath));
				else
					return new VddkMapInputStream(delta, taskMonitor, srcPath, lUpdatedFileSize, sDisplayPath, fDelta, is, (VddkDeltaStream) in, -1, lMaxDeltaSize, false, false, false, bPartialfilesSupported, !sourceFile.isIFDv3DeltaFile(), createBackupUpdater(sourceFile, localSourceFile, sDisplayPath));
			}

			// A non-delta stream is closed before the parent opens its own.
			if (in != null)
				in.close();
		}

		return super.genDelta(delta, srcPath, bIsShortcut, bIsZeroByteFile, sDisplayPath, lUpdatedFileSize, fDelta, is, lMaxDeltaSize, sVersionDate, context, previousVerFileName, sourceFile, localSourceFile, bPartialfilesSupported);
	}

	@Override
	protected boolean isFullBackupRequired(BackupFileLocal dpfile, BackupFile sourceFile, InputStream is)
	{
		// Files with the VDDK data-file extension type are always backed up in full.
		if (IConstants.Type.VddkDataFile.toString().equals(dpfile.getExtType()))
			return true;
		return super.isFullBackupRequired(dpfile, sourceFile, is);
	}

	protected VMwareStreamUtil createStreamProvider(BackupFile sourceFile, DeltaProcess deltaProcess)
	{
		// With no DeltaProcess both flags default to true; ignoreEmptyFiles is what the provider
		// stores as dedup.
		boolean isFastMode = deltaProcess == null || deltaProcess.isFastMode();
		boolean ignoreEmptyFiles = deltaProcess == null || deltaProcess.isIgnoreEmptyFiles();
		int iListSize = 8388608;
		return new VmwareStreamProvider(this, vmHost, sourceFile, isFastMode, ignoreEmptyFiles);
	}
	
	@Override
	protected boolean checkTargetBackupFile(DeltaProcess delta, BackupFile sourceFile)
	{
		// Disabled deduplication resolves to DATABASE, so the parent's target check runs.
		if (!"DATABASE".equals(resolveBackupType(delta, sourceFile))) 
		{
			return true;
		}
		
		return super.checkTargetBackupFile(delta, sourceFile);
	}
	
	/**
	 * Same rules as HyperVBackupFile: deduplication off gives DATABASE, and NOTDEFINED gives
	 * INCREMENTAL only for an IFDv3 source file, DATABASE otherwise. For example, a configured
	 * INCREMENTAL with deduplication off yields DATABASE, and genDelta then logs the override.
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
	
	@Override
	protected com.ixdaria.obx.cxp.cloud.BackupSet.VMwareUtil getVMwareUtil(BackupFile sourceFile, DeltaProcess deltaProcess)
	{
		// Each call builds a new provider from the current DeltaProcess flags rather than reusing
		// one.
		return createStreamProvider(sourceFile, deltaProcess);
	}
}

/*
 * Holds what a backup set's file needs on its way up and makes the file's delta. The constructor
 * fixes the job's collaborators and derives the destination and the user's locale. generateDelta
 * checks the last backup, decides whether the checksums are used, resets the delta counters, asks
 * genDelta for a generator and runs it. createRequestTask and createBackupUpdater build the upload
 * task and the delta context around this object, and the boolean hooks let a subclass change which
 * files take a delta. The upload type is the one piece of state carried across an interrupted run,
 * through resume.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.adt.FileMonitor;
import com.ixdaria.afc.adt.FileNode;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.tmp.ResumeKit;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.DeltaProcess;
import com.ixdaria.afc.delta.DeltaProcessException;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.DeltaLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.UploadType;
import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

/**
 * One file of a backup set on its way to a destination. {@link #generateDelta} writes the delta
 * of the file's new version against its last backup: {@link #genDelta} picks the generator (here
 * the in-file delta against the block checksums of the last backup; the application set types
 * read a VM disk's changed blocks or a database's changed pages instead).
 */
public abstract class AbstractBackupFile implements BackupRequestSetup
{
	/** The user's surroundings: the locale of the messages. */
	public final BackupSetContext profile;
	/**
	 * Receives the log line that generateDelta writes after each delta.
	 */
	public final BackupSetEvent eventHandler;
	/**
	 * Its paths are set by setVersionInfo whenever a generator is made.
	 */
	public final DeltaLogEvent deltaEvent = new DeltaLogEvent();
	/** The size the delta is expected to reach, and how much of it was reported so far. */
	public long estimatedDeltaSize;
	/**
	 * Before each delta, generateDelta sets the estimate to the new version's size and resets this
	 * counter to 0.
	 */
	public long reportedDeltaSize;
	/** Bytes of delta reported for this file. */
	public final LongAdder sizeCounter = new LongAdder();

	protected final ProjectInfo projectInfo;
	protected final BackupSet backupSet;
	protected final String srcPath;
	protected final FileNode dpFile;
	protected final String displayPath;
	protected final BackupFileCloud bfCloud;
	protected final AbstractDestination destination;
	protected final FileMonitor fileMonitor;
	protected final MAPIExMessageBackupManager msgBackupMgr;
	protected final BackupStatUpdater taskSummary;
	protected final String hostName;
	protected final int iBackupPathNum;
	protected final BackupSessionContext sessionContext;
	protected final boolean dplsOrScanner;
	/**
	 * One monitor serves the whole file and is handed to every generator made for it.
	 */
	protected final TaskMonitor taskMonitor = new TaskMonitor();

	/**
	 * Stays UNKNOWN until resume finds a recorded type or a subclass sets one.
	 */
	private UploadType uploadType = UploadType.UNKNOWN;
	/**
	 * Read only by the log line of generateDelta, which shows null until a generator has set it.
	 */
	private String versionDate;

	protected AbstractBackupFile(ProjectInfo info, BackupSetEvent event, BackupSet bset, String srcPath, FileNode dpFile, String displayPath,
		BackupFileCloud bfCloud, BackupStatUpdater taskSummary, String hostName, int iBackupPathNum, boolean dplsOrScanner)
	{
		// Builds the object without a file monitor, MAPI manager or session context;
		// createRequestTask then passes these nulls on.
		this(info, event, bset, srcPath, dpFile, displayPath, bfCloud, null, null, taskSummary, hostName, iBackupPathNum, null, dplsOrScanner);
	}

	protected AbstractBackupFile(ProjectInfo info, BackupSetEvent event, BackupSet bset, String srcPath, FileNode dpFile, String displayPath,
		BackupFileCloud bfCloud, FileMonitor fileMonitor, MAPIExMessageBackupManager msgBackupMgr, BackupStatUpdater taskSummary,
		String hostName, int iBackupPathNum, BackupSessionContext sessionContext, boolean dplsOrScanner)
	{
		this.projectInfo = info;
		this.eventHandler = event;
		this.backupSet = bset;
		this.srcPath = srcPath;
		this.dpFile = dpFile;
		this.displayPath = displayPath;
		this.bfCloud = bfCloud;
		// Null when no cloud file is given.
		this.destination = bfCloud == null ? null : bfCloud.getDestination();
		this.fileMonitor = fileMonitor;
		this.msgBackupMgr = msgBackupMgr;
		this.taskSummary = taskSummary;
		this.hostName = hostName;
		this.iBackupPathNum = iBackupPathNum;
		this.sessionContext = sessionContext;
		this.dplsOrScanner = dplsOrScanner;
		// A missing ProjectInfo or language falls back to no home dir and the JVM's default
		// locale.
		String language = info == null ? null : info.getLanguage();
		// '_' is turned into '-' because forLanguageTag reads BCP 47 tags; for example, "zh_TW"
		// becomes "zh-TW", which gives the locale zh_TW.
		this.profile = new BackupSetContext(info == null ? null : info.getHomeDir(),
			language == null ? Locale.getDefault() : Locale.forLanguageTag(language.replace('_', '-')));
	}

	/**
	 * Writes the delta of this file's new version (localFile) against its last backup
	 * (sourceFile) into fDelta.
	 *
	 * @param prevChecksums the block checksums of the last backup, or null
	 * @return the generator that wrote it, or null when the file must go whole (no last backup to
	 *     build on, or a generator that reads the file whole)
	 */
	public DeltaGenerator generateDelta(DeltaProcess delta, BackupFile sourceFile, BackupFileLocal localFile, File fDelta,
		InputStream prevChecksums, BackupSessionContext context) throws DeltaProcessException, IOException
	{
		// A file with no last backup, or one that checkTargetBackupFile rejects (such as a
		// directory), goes whole.
		if (sourceFile == null || !checkTargetBackupFile(delta, sourceFile))
			return null;
		// When a full backup is required, the checksums are dropped; the default genDelta then
		// returns null, so the file goes whole.
		InputStream prev = isFullBackupRequired(localFile, sourceFile, prevChecksums) ? null : prevChecksums;
		long size = localFile.getFileSize();
		estimatedDeltaSize = size;
		reportedDeltaSize = 0;
		// The version date is the job id of context, so context must not be null here. A size of 0
		// marks a zero-byte file, no shortcut is ever flagged from this call, and the last
		// backup's full path names the previous version.
		DeltaGenerator generator = genDelta(delta, srcPath, false, size == 0, displayPath, size, fDelta, prev, Long.MAX_VALUE,
			context.getBackupJob(), context, sourceFile.getFullPath(), sourceFile, localFile, true);
		// With no generator, or one without a delta file, nothing is executed and the caller sends
		// the whole file.
		if (generator == null || generator.getDeltaFile() == null)
			return null;
		// The log line is written only after execute returns, so an execute that throws logs
		// nothing.
		generator.execute();
		eventHandler.fireLogHideInfoEvent("[" + getClass().getSimpleName() + "] delta of \"" + displayPath + "\" (" + versionDate + "): "
			+ generator.getDeltaFileSize() + " bytes, " + generator.getRawFileReadSize() + " bytes read");
		return generator;
	}

	/** The generator of the delta: the in-file delta of the file against the checksums of its last backup. */
	protected DeltaGenerator genDelta(DeltaProcess delta, String sFilePath, boolean bIsShortcut, boolean bIsZeroByteFile, String sDisplayPath,
		long lUpdatedFileSize, File fDelta, InputStream is, long lMaxDeltaSize, String sVersionDate, BackupSessionContext context,
		String previousVerFileName, BackupFile sourceFile, BackupFileLocal localSourceFile, boolean bPartialfilesSupported)
		throws DeltaProcessException, IOException
	{
		// A delta needs the checksums of the last backup, and a shortcut never gets one.
		if (is == null || bIsShortcut)
			return null;
		// This line is reached only when a generator is made, so versionDate and deltaEvent always
		// describe the latest delta.
		setVersionInfo(sVersionDate, sDisplayPath);
		// A positive block size from the last backup is passed on, and anything else becomes -1 (0
		// gives -1). The file at sFilePath is opened here as the generator's input, so a missing
		// file throws FileNotFoundException.
		return new DeltaGenerator(delta, taskMonitor, sFilePath, lUpdatedFileSize, sDisplayPath, fDelta, is,
			sourceFile.getDeltaBlockSize() > 0 ? sourceFile.getDeltaBlockSize() : -1, new FileInputStream(sFilePath), false);
	}

	/** Records the version that the delta being made belongs to. */
	protected void setVersionInfo(String sVersionDate, String sDisplayPath)
	{
		this.versionDate = sVersionDate;
		// Both paths of the event get the display path.
		this.deltaEvent.path = sDisplayPath;
		this.deltaEvent.displayPath = sDisplayPath;
	}

	protected BackupUpdater createBackupUpdater(BackupFile sourceFile, BackupFile localSourceFile, String sDisplayPath)
	{
		// Builds a fresh delta context on each call, over the last backup, the local record and
		// the shown path.
		return new BackupUpdater(sourceFile, localSourceFile, sDisplayPath);
	}

	/** A message about this file as the job log shows it. */
	public String formatLogMessage(String s)
	{
		// The base leaves the message unchanged.
		return s;
	}

	public BackupSet getBackupSet()
	{
		return backupSet;
	}

	public BackupSetEvent getEventHandler()
	{
		return eventHandler;
	}

	public BackupStatUpdater getStatUpdater()
	{
		return taskSummary;
	}

	public BackupSessionContext getSessionContext()
	{
		return sessionContext;
	}

	public Locale getLocale()
	{
		// Returns the locale worked out by the constructor.
		return profile.getLocale();
	}

	/** The task that uploads a version of this file read from localSrcPath. */
	protected BackupRequestTask createRequestTask(BackupFileLocal localdpFile, String localSrcPath)
	{
		// Passes this file on as the task's setup, along with its cloud file, MAPI manager,
		// monitor and session context.
		return new DefaultBackupRequestTask(this, localdpFile, localSrcPath, bfCloud, msgBackupMgr, fileMonitor, sessionContext);
	}

	/** The task that uploads a version of this file read from its own path. */
	protected BackupRequestTask createDefaultRequestTask(BackupFileLocal localdpFile)
	{
		// Reads from the file's own source path.
		return createRequestTask(localdpFile, srcPath);
	}

	/** Whether only the given ranges of the file need to go (the rest is copied from its last backup). */
	protected boolean canCopyPartialFile(BackupFileLocal dpFile)
	{
		return !"".equals(dpFile.getRanges());
	}

	/** Whether the file belongs to an application (a database or VM) rather than being a plain file. */
	protected boolean isApplicationFile(BackupFileLocal dpFile)
	{
		// The base answers false for every file.
		return false;
	}

	/** Whether the file holds raw data (a disk or database image) rather than a document. */
	public boolean isRawDataFile(BackupFileLocal dpFile)
	{
		// The base answers false for every file here as well.
		return false;
	}

	/** Whether the last backup of the file can take a delta. */
	protected boolean checkTargetBackupFile(DeltaProcess delta, BackupFile sourceFile)
	{
		// A directory never takes a delta.
		return sourceFile != null && !sourceFile.isDir();
	}

	/** Whether the file is read whole rather than compared with the checksums of its last backup. */
	protected boolean isFullBackupRequired(BackupFileLocal dpfile, BackupFile sourceFile, InputStream is)
	{
		// A missing last backup and missing checksums each force a full read.
		return sourceFile == null || is == null;
	}

	/** Takes over what an interrupted run left for this file: its upload type. */
	public void resume(ResumeKit resumeKit, boolean allowHighPerformanceMode) throws BdbException
	{
		// The resume kit is keyed by the display path; a missing value, or one that is not an
		// UploadType, leaves the current type unchanged.
		Object type = resumeKit.get(displayPath);
		if (type instanceof UploadType)
			setUploadType((UploadType) type);
	}

	public UploadType getUploadType()
	{
		return uploadType;
	}

	protected void setUploadType(UploadType uploadType)
	{
		this.uploadType = uploadType;
	}

	/** How a VMware set's disk is read; none for other files. */
	protected com.ixdaria.obx.cxp.cloud.BackupSet.VMwareUtil getVMwareUtil(BackupFile sourceFile, DeltaProcess deltaProcess)
	{
		// The base has none.
		return null;
	}
}

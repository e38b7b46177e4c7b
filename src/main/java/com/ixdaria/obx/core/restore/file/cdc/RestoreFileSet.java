/*
 * Restores backed-up files to their outputs. doRestore routes each file by type: a file that is
 * not a shared block becomes a chunk task on the chunk executor, a shared-block file that is not
 * IFDv3 goes to a FileRestorer, and an IFDv3 shared-block file is read through a source reader
 * into a bak-file task. Per-file progress is kept in a temporary table guarded by tempTableLock:
 * the partial path, the downloaded, restored and expected sizes, a status code and a status text.
 * openStream creates or resumes a row and its OutputWriter, and closeStream adds the sizes, marks
 * completion or error, and queues write tasks. Separate tables deduplicate bak sources and track
 * file groups, and destroy closes all three and deletes leftover partial files. Subclasses supply
 * the writer, the restorer and the restore filter.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.ChunkRef;
import com.ixdaria.afc.bfs.ChunkResult;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.db.tmp.TemporaryTable;
import com.ixdaria.afc.db.tmp.TemporaryTableIterator;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.TaskExecutor;
import com.ixdaria.obcs.ErrorMessages;
import com.ixdaria.obcs.StackTraceFormatter;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.FileRestorer;
import com.ixdaria.obx.core.restore.file.RestorePlan;
import com.ixdaria.obx.core.restore.file.cdc.cache.CacheEntry;
import com.ixdaria.obx.core.restore.file.cdc.output.DirectWriter;
import com.ixdaria.obx.core.restore.file.cdc.output.OutputFiles;
import com.ixdaria.obx.core.restore.file.cdc.output.OutputManager;
import com.ixdaria.obx.core.restore.file.cdc.output.OutputRequest;
import com.ixdaria.obx.core.restore.file.cdc.output.OutputWriter;
import com.ixdaria.obx.core.restore.file.cdc.output.PartialOutputWriter;
import com.ixdaria.obx.core.restore.file.cdc.output.RestoreFileInfo;
import com.ixdaria.obx.core.restore.file.cdc.output.WriteTask;
import com.ixdaria.obx.core.restore.file.cdc.source.ChunkedSource;
import com.ixdaria.obx.core.restore.file.cdc.source.FileSource;
import com.ixdaria.obx.core.restore.file.cdc.source.SharedBlockSource;
import com.ixdaria.obx.core.restore.file.cdc.source.SourceReader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;

/**
 * This class is the main controller for restore files.<br>
 * It handles:<br>
 * 1) All the read access on source<br>
 * 2) All the write access on output<br>
 * 3) Read/Write thread for input/output<br>
 * 4) Manage all the output files<br>
 */
public abstract class RestoreFileSet
{
	/**
	 * These flags are read once, when the class loads. Any value other than "true" in any letter
	 * case leaves a flag false, and so does a missing property.
	 */
	public static final boolean skipReadMode = "true".equalsIgnoreCase(System.getProperty("RestoreFileSetV2.testMode.skipRead")); // Test mode: skip reading from source
	public static final boolean skipWriteMode = "true".equalsIgnoreCase(System.getProperty("RestoreFileSetV2.testMode.skipWrite")); // Test mode: skip writing to output
	public static final boolean verifyOutput = "true".equalsIgnoreCase(System.getProperty("RestoreFileSetV2.verify.output")); // Quick Control for verify
	private static final boolean debugOn = "true".equalsIgnoreCase(System.getProperty("RestoreFileSetV2.debugOn"));  // Quick Control for debug information
	/**
	 * When true, getCacheEntry asks for a cache entry for every source, provided a cache manager
	 * exists.
	 */
	private static final boolean cacheOn = "true".equalsIgnoreCase(System.getProperty("RestoreFileSetV2.cacheOn")); // Quick Control for caching
	/**
	 * When true, needsRestore returns true whatever the writer supports.
	 */
	private static final boolean fileBaseOn = "true".equalsIgnoreCase(System.getProperty("RestoreFileSetV2.fileBaseOn")); // Quick Control for file base handling

	/**
	 * createPartialFile uses this subfolder of the temp root only when the writer gives no temp
	 * dir of its own, for example "<tmp>/_partial/7.partial".
	 */
	private final String tempDirName = "_partial"; // The sub folder to hold temporary files
	/**
	 * isTempFileExist returns false at once for any path without this suffix.
	 */
	private final String partialSuffix = ".partial"; // The partial file extension

	// The locks for different transactions
	private final Object tempTableLock = new Object();
	/**
	 * tempTableLock serialises every tmpFileTable access as well as the outputManager open,
	 * release and complete calls. bakTableLock guards tmpBakFileTable and bak-task submission, and
	 * groupLock guards tmpGroupTable, so the three kinds of bookkeeping do not block each other.
	 */
	private final Object bakTableLock = new Object();
	private final Object groupLock = new Object();

	/**
	 * Rows are found by a TableFileInfo built from the file and its expected size. Status 0 is
	 * written when a stream opens, 1 when the restored size reaches the expected size, and 2 when
	 * the file is skipped or fails.
	 */
	private TemporaryTable<TableFileInfo> tmpFileTable = null;  // The Table to store the restoring files information
	/**
	 * Holds one row per source id, so on the non-sequential path a bak source is queued once
	 * however many files reference it.
	 */
	private TemporaryTable<TableBakFileInfo> tmpBakFileTable = null; // The table to store the bak files information
	/**
	 * Starts null. While it is null, checkGroupRestore returns true and markGroupRestored does
	 * nothing.
	 */
	private TemporaryTable<TableGroupInfo> tmpGroupTable = null; // The table to store file group information

	private TaskExecutor bakFileExecutor = null; // The executor for handling chunk bak files
	private TaskExecutor chunkExecutor = null; // The executor for chunk restore action
	/**
	 * Runs the write tasks that openStream submits for DirectWriter streams and that closeStream
	 * submits for other writers once a file completes.
	 */
	private TaskExecutor directWriteExecutor = null; // The executor for IO write action

	/**
	 * Only ever increments. createPartialFile still skips any name that already exists on disk.
	 */
	private long fileNameCounter = 0; // The counter for temporary file names
	/**
	 * Set only by destroy. Later calls to the entry points throw, or log and return.
	 */
	private boolean destroyed = false; // The flag to indicate its destroyed

	private OutputManager outputManager; // The manager for output

	private ChunkHandler chunkHandler = new ChunkHandler(this); // The handler for handling chunk restore
	private BakHandler bakHandler = new BakHandler(this); // The handler for handling bak file
	private SourceFactory sourceFactory = new SourceFactory(this);
	protected FileHandler fileHandler = new FileHandler(this);
	private RestoreListener restoreListener = new RestoreListener(this);

	protected RestoreContext context;

	/**
	 * Uses four threads each for bak files, chunk restore and output writes.
	 */
	public RestoreFileSet(RestoreContext context)
	{
		this(context, 4, 4, 4);
	}

	@SuppressWarnings("Convert2Diamond")
	public RestoreFileSet(RestoreContext context, int threadsBakFile, int threadsChunk, int threadsDirectWrite)
	{
		this.context = context;

		this.tmpFileTable = new TemporaryTable<TableFileInfo>(context.tempDatabase, TableFileInfo.class, true, 32);
		tmpFileTable.setName("[tmpFileTbl]");

		this.tmpBakFileTable = new TemporaryTable<TableBakFileInfo>(context.tempDatabase, TableBakFileInfo.class, true, 32);
		tmpBakFileTable.setName("[tmpBakFileTbl]");

		this.bakFileExecutor = new TaskExecutor(threadsBakFile);
		this.chunkExecutor = new TaskExecutor(threadsChunk);
		this.directWriteExecutor = new TaskExecutor(threadsDirectWrite);

		// The anonymous manager sends writer creation to createStream and partial-file allocation
		// to createPartialFile under the backup set's temp dir, so the subclass createWriter
		// decides the writer type.
		this.outputManager = new OutputManager(100)
		{
			@Override
			protected OutputWriter createOutput(RestoreFile file)
			{
				return createStream(file);
			}

			@Override
			protected File allocatePartialFile(PartialOutputWriter writer)
			{
				return createPartialFile(writer, RestoreFileSet.this.context.job.backupSet.getTempDir());
			}
		};

		if (skipReadMode == true)
			logDebug("Test mode is running (SKIP reading from source)...");

		if (skipWriteMode == true)
			logDebug("Test mode is running (SKIP writing to output)...");
	}

	/**
	 * Check if this instance is idle.
	 *
	 * @return True if this instance is idle.
	 */
	public boolean isIdle()
	{
		// Adds up the tasks in the job task queue and in all three executors, and counts as idle
		// only when the sum is zero. A write task that closeStream submits later makes the
		// instance busy again.
		int taskCount = 0;

		taskCount += context.job.taskQueue.getTaskCount();
		taskCount += bakFileExecutor.getTaskCount();
		taskCount += chunkExecutor.getTaskCount();
		taskCount += directWriteExecutor.getTaskCount();

		return taskCount == 0;
	}

	/**
	 * Wait until this instance become idle.
	 */
	public void waitUntilIdle()
	{
		Sleeper sleeper = new Sleeper();

		// Polls once a second. It returns early when the job is interrupted, even if tasks remain.
		while (!isIdle() && !context.job.isInterrupted())
			sleeper.sleep(1000L);
	}

	/**
	 * Destroy this instance.
	 */
	public void destroy()
	{
		// A second call returns at once.
		if (destroyed)
			return;

		destroyed = true;
		TemporaryTableIterator<TableFileInfo> iterator;

		// Clear bak file entries
		try
		{
			// Each stage has its own try, so a failure while closing the bak table does not stop
			// the file cleanup or the group-table close. Failures are printed only in debug mode.
			synchronized (bakTableLock)
			{
				tmpBakFileTable.close();
			}
		}
		catch (Throwable t)
		{
			if (isDebugOn())
				t.printStackTrace();
		}

		// Clear tmpFileTbl
		try
		{
			synchronized (tempTableLock)
			{
				try
				{
					// The finally blocks make sure the partial-file scan and the table close still
					// run if closing a writer throws.
					outputManager.closeAll();
				}
				finally
				{
					try
					{
						iterator = tmpFileTable.iterator();

						try
						{
							while (iterator.hasNext())
							{
								TableFileInfo entry = iterator.next();
								String path = entry != null ? entry.getTempPath() : null;
								File file = path != null ? new File(path) : null;

								// A row whose partial file is still on disk is treated as
								// incomplete, and the file is logged and deleted. A row with any
								// status other than 2 also logs an error with the localised
								// delete-temp message.
								if (file != null && FileUtil.exists(file))
								{
									if (entry.getStatus() != 2)
									{
										String wordForTemp = ErrorMessages.INSTANCE.getMessage("BS_DELETE_TEMP_FILE", context.job.getSettings().getLocale());
										logError(new Exception(wordForTemp + " '" + file.getPath() + "' (" + entry.getPath() + ")"));
									}

									logInfo("Incomplete file=" + entry.getPath() + ", Target size=" + entry.getExpectedSize() + ", Current size=" + entry.getRestoredSize() + ", Status=" + entry.getStatus() + " [" + entry.getStatusText() + "]");
									FileUtil.delete(file);
								}
							}
						}
						finally
						{
							iterator.close();
						}
					}
					finally
					{
						tmpFileTable.close();
					}
				}
			}
		}
		catch (Throwable t)
		{
			if (isDebugOn())
				t.printStackTrace();
		}

		// Close temporary group table
		try
		{
			synchronized (groupLock)
			{
				if (tmpGroupTable != null)
				{
					tmpGroupTable.close();
					tmpGroupTable = null;
				}
			}
		}
		catch (Throwable t)
		{
			if (isDebugOn())
				t.printStackTrace();
		}
	}

	/**
	 * Restore a single restore file.<br>
	 *
	 * @param file The file to be restore.
	 * @throws Exception If there is exception during restore.
	 */
	public void doRestore(RestoreFile file) throws Exception
	{
		ChunkInfo info;

		// A destroyed instance throws instead of quietly dropping the file, unlike the
		// package-level methods.
		if (destroyed)
			throw new RuntimeException("[RestoreFileSetV2.doRestore] This instance is already destroy. ");

		// Progress totals are reported before routing, so each path starts from the same baseline.
		reportStartSize(file);

		// Non-shared-block files restore asynchronously, and doRestore returns as soon as the task
		// is queued.
		if (file.isSharedBlock() == false)
		{
			if (isDebugOn())
				logInfo("[" + this.hashCode() + "][RestoreFileSetV2.ChunkRestore] " + file.getCanonicalPath() + " (" + file.getActualOrgFileSizeLong() + ")");

			chunkExecutor.execute(new ChunkRestoreTask(chunkHandler, file), "[ChunkedFileRestoreTask] " + file.getCanonicalPath());
			return;
		}

		// A shared-block file that is not IFDv3 is restored synchronously on the calling thread
		// through restorePureV2.
		if (file.isIFDv3() == false)
		{
			logInfo("[" + this.hashCode() + "][PureV2SharedBlockRestore] " + file.getCanonicalPath() + " (" + file.getActualOrgFileSizeLong() + ")");

			restorePureV2(file);
			return;
		}

		info = getFileAccess(file).getChunkInfo(file.getInBackupJob(), file.getFullPath(), file, true);
		SeqWrite seqRestore = null;

		// supportsSeqWrite returns false here, so seqRestore stays null unless a subclass
		// overrides it. With a SeqWrite, restoreBakFile runs the task on this thread and skips the
		// per-source deduplication.
		if (supportsSeqWrite())
			seqRestore = new SeqWrite(file, info);

		if (seqRestore != null)
			logInfo("[" + this.hashCode() + "][SharedBlockRestore][SeqW] " + file.getCanonicalPath() + " (" + file.getActualOrgFileSizeLong() + ")");
		else
			logInfo("[" + this.hashCode() + "][SharedBlockRestore] " + file.getCanonicalPath() + " (" + file.getActualOrgFileSizeLong() + ")");

		restoreBak(createSource(info, file), seqRestore);
	}

	/**
	 * Overrides that return true make IFDv3 shared blocks restore sequentially, and they also make
	 * needsRestore return true.
	 */
	protected boolean supportsSeqWrite()
	{
		return false;
	}

	/**
	 * Reports only for regular files. The current size is this file's stored size plus the file
	 * size of every other non-IFDv3 entry in its download set, and the total is its expected size.
	 * For example, a stored size of 400 with two other v2 downloads of 100 and 50 gives a current
	 * size of 550.
	 */
	private void reportStartSize(RestoreFile file)
	{
		if (file.isFile())
		{
			long currSize = getStoredSize(file);
			long totalSize = getExpectedSize(file);

			DownloadFileSet fileSet = getDownloadFileSet(file);

			for (RestoreFile downFile : fileSet.getDownloadList())
			{
				if (downFile.isIFDv3() == false && !file.equals(downFile))
					currSize += downFile.getFileSize();
			}

			context.job.reportTotalSize(true, true, currSize, totalSize);
		}
	}

	/**
	 * Report a critical error.<br>
	 *
	 * @param t The error occur
	 */
	public void logError(Throwable t)
	{
		// An exception with a null or empty message is logged as its formatted stack trace
		// instead, with full detail when debugOn is set.
		if (isDebugOn())
			t.printStackTrace();

		String msg = t.getMessage();

		if (msg == null || "".equals(msg))
			msg = StackTraceFormatter.format(t, debugOn);

		context.job.logger.error(msg);
	}

	/**
	 * Report a warning.<br>
	 *
	 * @param msg The message of the warning message.
	 */
	public void logWarning(String msg)
	{
		context.job.logger.warning(msg);
	}

	/**
	 * Report a debug message.<br>
	 *
	 * @param msg The debug message.
	 */
	public void logDebug(String msg)
	{
		context.job.logger.debug(msg);
	}

	/**
	 * Report a information message.<br>
	 *
	 * @param msg The information message.
	 */
	public void logInfo(String msg)
	{
		context.job.logger.info(msg);
	}

	/**
	 * Report a information message with message ID.<br>
	 *
	 * @param msg   The information message.
	 * @param msgID The message ID of this message.
	 */
	public void logMessage(String msg, String msgID)
	{
		context.job.logger.log(msg, msgID, -1);
	}

	/**
	 * Check if debugOn = TRUE is specified.
	 *
	 * @return True if debugOn is TRUE.
	 */
	public boolean isDebugOn()
	{
		return debugOn;
	}

	protected boolean isStopRequested()
	{
		return context.job.isInterrupted();
	}

	/**
	 * The file access is fetched with a null file, since a chunk reference has no RestoreFile to
	 * pass.
	 */
	private ChunkResult<ChunkInfo> openBackupFile(ChunkRef chunkRef) throws CloudException
	{
		return getFileAccess(null).openChunksByRef(chunkRef.getInBackupJob(), chunkRef.getPath(), chunkRef, getTempRoot(), true);
	}

	private ChunkResult<ChunkInfo> openSourceFile(RestoreFile file, boolean readBlock) throws CloudException
	{
		// loadAhead is true when the block is not being read. Otherwise it is null, which leaves
		// the choice to the file access. The fourth argument is likewise the inverse of readBlock.
		Boolean loadAhead = readBlock != true ? true : null;
		return getFileAccess(file).openChunks(file.getInBackupJob(), file.getCanonicalPath(), file.getLongBackupJob(), !readBlock, loadAhead, true);
	}

	/**
	 * The default ignores the file argument and returns the single access of the backup set.
	 * Overrides may choose an access per file.
	 */
	protected BackupFileCloud getFileAccess(RestoreFile file)
	{
		return this.context.job.backupSet.getFileAccess();
	}

	protected String getTempRoot()
	{
		return this.context.job.backupSet.getTempRoot();
	}

	/**
	 * isRelated calls this to decide whether a file that a chunk belongs to is restored.
	 */
	protected abstract boolean shouldRestore(RestoreFile file, ChunkInfo chunkInfo);

	/**
	 * May return null. needsRestore probes it with a RestoreFileInfo that has a null restorer.
	 */
	protected abstract OutputWriter createWriter(RestoreFileInfo fileInfo);

	/**
	 * A null result makes createStream return no writer and makes restorePureV2 do nothing.
	 */
	protected abstract FileRestorer createRestoreFileSet(RestoreFile file);

	/**
	 * The job is asked under the "ignoreFileDataCorruption" key, and its answer is returned. The
	 * reason is appended in parentheses only when it is non-empty.
	 */
	protected boolean confirmIgnoreCorruption(String file, String reason)
	{
		String msg = ErrorMessages.INSTANCE.getMessage("RESTORE_IGNORE_CORRUPTED_DATA_CONFIRM", file);
		msg = reason == null || "".equals(reason) ? msg : msg + " (" + reason + ")";

		return context.job.confirm("ignoreFileDataCorruption", 3, new String[]
			{
				msg
			});
	}

	protected void onRestoreFileInfo(RestoreFileInfo file)
	{
	}

	final SourceReader createSourceReader(RestoreFile file)
	{
		return new FileSource(sourceFactory, getFileAccess(file), file);
	}

	private SourceReader createSource(ChunkInfo info, RestoreFile file)
	{
		// Shared-block-only chunk info is read as a SharedBlockSource. Any other chunk info
		// becomes a ChunkedSource configured by the context's source settings.
		if (info.isSharedBlockOnly() == true)
		{
			return new SharedBlockSource(sourceFactory, getFileAccess(file), info);
		}
		else
		{
			return new ChunkedSource(sourceFactory, getFileAccess(file), info, context.sourceSettings);
		}
	}

	final RestorePlan createPlan()
	{
		return new RestorePlan(this.context.job);
	}

	/**
	 * Skip-read test mode turns indirect writing off whatever the job setting is.
	 */
	final boolean isIndirectWriteEnabled()
	{
		if (skipReadMode == true)
			return false;

		return context.job.indirectWriteEnabled;
	}

	final DownloadFileSet getDownloadFileSet(RestoreFile file)
	{
		return DownloadFileSet.getInstance(getFileAccess(file), file);
	}

	/**
	 * Returns true only if the path ends in ".partial", the instance is not destroyed, the file
	 * exists, and some row's temp path equals its absolute path. The scan is linear over the whole
	 * table and runs under the lock. A SQLException is rethrown unchecked.
	 */
	private boolean isTempFileExist(File file)
	{
		boolean found = false;
		if (!file.getAbsolutePath().endsWith(partialSuffix))
			return found;

		if (destroyed == true)
		{
			logInfo("[RestoreFileSetV2.isTempFileExist] This instance already destroy before the access to '" + file.getAbsolutePath() + "'");
			return found;
		}

		synchronized (tempTableLock)
		{
			if (FileUtil.exists(file) != true)
				return false;

			try
			{
				TemporaryTableIterator<TableFileInfo> iterator = tmpFileTable.iterator();

				try
				{
					String path = file.getAbsolutePath();

					while (iterator.hasNext())
					{
						TableFileInfo info = iterator.next();

						if (info.getTempPath().equals(path))
						{
							found = true;
							break;
						}
					}
				}
				finally
				{
					iterator.close();
				}
			}
			catch (SQLException e)
			{
				String msg = "[RestoreFileSetV2.isTempFileExist] Fail to access temp table for '" + file.getAbsolutePath() + "'. Reason=" + StackTraceFormatter.format(e, debugOn);
				throw new RuntimeException(msg, e);
			}
		}

		return found;
	}

	/**
	 * Without a SeqWrite, a source id that already has a row returns without queueing anything.
	 * Otherwise the id is inserted and the task is submitted. With a SeqWrite, the task runs on
	 * the caller's thread while bakTableLock is still held, so sequential restores run one at a
	 * time and block other submissions meanwhile.
	 */
	private void restoreBakFile(SourceReader source, SeqWrite seqRestore) throws Exception
	{
		synchronized (bakTableLock)
		{
			String srcId = source.getId();

			if (seqRestore == null)
			{
				TableBakFileInfo info = new TableBakFileInfo(srcId);
				TableBakFileInfo existing = tmpBakFileTable.find(info);

				if (existing != null)
					return;

				tmpBakFileTable.insert(info);
			}

			// A cache entry is requested as shared-block only on the sequential path.
			BakFileTask bakTask = new BakFileTask(bakHandler, source, seqRestore, getCacheEntry(source, seqRestore != null));

			if (seqRestore == null)
				bakFileExecutor.execute(bakTask, "[BakFileRestoreTask] " + srcId);
			else
				bakTask.run();
		}
	}

	private void restoreBak(SourceReader source, SeqWrite seqRestore) throws Exception
	{
		restoreBakFile(source, seqRestore);
	}

	/**
	 * Without a SeqWrite, this behaves like the deduplicated path. With one, the file's row
	 * decides: a missing row is inserted with status 0 and the text StartRestoreInSeq, an enabled
	 * and incomplete row is kept, and a disabled or completed row returns without restoring. The
	 * task then runs on this thread, outside the lock.
	 */
	final void restoreChunkedBakFile(SourceReader source, SeqWrite seqRestore) throws Exception
	{
		if (destroyed == true)
		{
			logInfo("[RestoreFileSetV2.doChunkedBakFileRestore] This instance already destroy before the access to '" + source.getId() + "'");
			return;
		}

		if (seqRestore == null)
		{
			restoreBakFile(source, null);
			return;
		}

		RestoreFile file = seqRestore.getFile();

		try
		{
			synchronized (tempTableLock)
			{
				TableFileInfo existFileStatus = tmpFileTable.find(new TableFileInfo(file, getExpectedSize(file)));

				if (existFileStatus == null)
				{
					tmpFileTable.insert(new TableFileInfo(file, null, getExpectedSize(file), true, 0, "StartRestoreInSeq", true, true));
				}
				else if (existFileStatus.isRestoreEnabled() == true && existFileStatus.getRestoredSize() < existFileStatus.getExpectedSize())
				{
					// A row first opened in non-sequential mode has its partial file deleted and
					// is switched to sequential with status 0. Its sizes, temp path and new-task
					// flag are kept.
					if (existFileStatus.isSeqRestore() == false)
					{
						String tempPath = existFileStatus.getTempPath();

						if (tempPath != null && !"".equals(tempPath))
							FileUtil.delete(new File(tempPath));

						tmpFileTable.update(existFileStatus, new TableFileInfo(existFileStatus.getPath(), existFileStatus.getBackupJob(), existFileStatus.getTempPath(), existFileStatus.getDownloadedSize(), existFileStatus.getRestoredSize(), existFileStatus.getExpectedSize(), true, 0, "ModifyRestoreInSeq", existFileStatus.isNewTask(), existFileStatus.isCorruptionCheckRequired()));
					}
				}
				else
				{
					return;
				}
			}

			BakFileTask bakTask = new BakFileTask(bakHandler, source, seqRestore, getCacheEntry(source, false));
			bakTask.run();
		}
		catch (SQLException e)
		{
			String msg = "[RestoreFileSetV2.doChunkedBakFileRestore] Fail to access temp table for '" + file.getCanonicalPath() + "'. Reason=" + StackTraceFormatter.format(e, debugOn);
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Returns null when the context has no cache manager, or when cacheOn is off and the source
	 * reports itself as not cacheable. The last argument tells the manager whether the source is a
	 * FileSource.
	 */
	private CacheEntry getCacheEntry(SourceReader source, boolean isSharedBlock) throws Exception
	{
		if (context.cacheManager != null && (cacheOn || source.isCacheable(isSharedBlock)))
			return context.cacheManager.getEntry(source.getId(), source.getName(), source instanceof FileSource);

		return null;
	}

	/**
	 * A RestoreFileInfo passed in is reused as is, and any other file is wrapped with a new
	 * restorer. With no restorer, or when its group is not restorable, nothing is restored.
	 */
	final void restorePureV2(RestoreFile file) throws Exception
	{
		RestoreFileInfo fileInfo;

		if (file instanceof RestoreFileInfo)
			fileInfo = (RestoreFileInfo) file;
		else
			fileInfo = new RestoreFileInfo(file, createRestoreFileSet(file));

		FileRestorer restorer = fileInfo.getRestoreFileSet();

		if (restorer != null)
		{
			if (checkGroupRestore(fileInfo) != true)
				return;

			restorer.restore(restoreListener, fileInfo);
		}
	}

	/**
	 * Throws when the file access finds no backup file for the chunk's id.
	 */
	private RestoreFile toRestoreFile(ChunkInfo chunkInfo) throws Exception
	{
		BackupFile bakFile = getFileAccess(null).getBackupFile(chunkInfo.getInBackupJob(), chunkInfo.getBackupJob(), chunkInfo.getId(), true);

		if (bakFile == null)
			throw new Exception("Fail to get restore file by id '" + chunkInfo.getId() + "'");

		return new RestoreFile(bakFile);
	}

	/**
	 * IFDv3 files use the original file size, and other files use the actual original size. Rows,
	 * progress totals and the completion checks all compare against this value.
	 */
	protected long getExpectedSize(RestoreFile info)
	{
		if (info.isIFDv3() == true)
		{
			return info.getOriginalFileSize();
		}
		else
		{
			return info.getActualOrgFileSizeLong();
		}
	}

	/**
	 * The stored size is the compressed size for IFDv3 files and the plain file size otherwise. It
	 * is used as the "current" side of the progress totals.
	 */
	protected long getStoredSize(RestoreFile info)
	{
		if (info.isIFDv3() == true)
		{
			return info.getActualCompressedFileSize();
		}
		else
		{
			return info.getFileSize();
		}
	}

	/**
	 * A row that is disabled or sequential always gives false, since sequential rows are restored
	 * by restoreChunkedBakFile. When shouldRestore declines a file whose row is still enabled, the
	 * row is set to status 2 with the text RelatedButSkip. A file without a row gets false and no
	 * row is written.
	 */
	private boolean isRelated(RestoreFile file, ChunkInfo chunkInfo)
	{
		if (destroyed == true)
		{
			logInfo("[RestoreFileSetV2.isRelated] This instance already destroy before the access to '" + file.getCanonicalPath() + "'");
			return false;
		}

		synchronized (tempTableLock)
		{
			try
			{
				TableFileInfo fileStatus = this.tmpFileTable.find(new TableFileInfo(file, getExpectedSize(file)));

				if (fileStatus != null && (fileStatus.isRestoreEnabled() == false || fileStatus.isSeqRestore() == true))
					return false;

				if (shouldRestore(file, chunkInfo) == true)
					return true;

				if (fileStatus != null && fileStatus.isRestoreEnabled() == true)
				{
					tmpFileTable.update(fileStatus, new TableFileInfo(fileStatus.getPath(), fileStatus.getBackupJob(), fileStatus.getTempPath(), fileStatus.getDownloadedSize(), fileStatus.getRestoredSize(), fileStatus.getExpectedSize(), fileStatus.isSeqRestore(), 2, "RelatedButSkip", fileStatus.isNewTask(), fileStatus.isCorruptionCheckRequired()));
				}

				return false;
			}
			catch (SQLException e)
			{
				String msg = "[RestoreFileSetV2.isRelated] Fail to access temp table for '" + file.getCanonicalPath() + "'. Reason=" + StackTraceFormatter.format(e, debugOn);
				throw new RuntimeException(msg, e);
			}
		}
	}

	/**
	 * A disabled row returns false without asking. An enabled row whose corruption check is no
	 * longer required returns true without asking. Otherwise the user is asked, and the answer is
	 * stored as status 0 to ignore the corruption or 2 to skip the file. An updated row has its
	 * check cleared, so the next call returns from the row.
	 */
	private boolean handleCorruption(RestoreFile file, String reason)
	{
		if (destroyed == true)
		{
			logInfo("[RestoreFileSetV2.isContinueWithCorruption] This instance already destroy before the access to '" + file.getCanonicalPath() + "'");
			return false;
		}

		synchronized (tempTableLock)
		{
			try
			{
				TableFileInfo fileStatus = new TableFileInfo(file, getExpectedSize(file));
				TableFileInfo prevStatus = tmpFileTable.find(fileStatus);

				if (prevStatus != null)
				{
					boolean prevRestoreEnable = prevStatus.isRestoreEnabled();

					if (prevRestoreEnable == false)
						return false;
					else if (prevStatus.isCorruptionCheckRequired() == false)
						return prevRestoreEnable;
				}

				boolean useIgnoreCorrupt = confirmIgnoreCorruption(file.getCanonicalPath(), reason);
				int fileStatusCode = useIgnoreCorrupt == true ? 0 : 2;
				String fileStatusMessage = "Corrupted (" + reason + ")";

				logInfo("Data corruption is detected for '" + file.getCanonicalPath() + "'. Reason = " + reason);

				if (prevStatus == null)
				{
					tmpFileTable.insert(new TableFileInfo(file, null, getExpectedSize(file), false, fileStatusCode, fileStatusMessage, true, false));
				}
				else
				{
					tmpFileTable.update(prevStatus, new TableFileInfo(prevStatus.getPath(), prevStatus.getBackupJob(), prevStatus.getTempPath(), prevStatus.getDownloadedSize(), prevStatus.getRestoredSize(), prevStatus.getExpectedSize(), prevStatus.isSeqRestore(), fileStatusCode, fileStatusMessage, prevStatus.isNewTask(), false));
				}

				if (useIgnoreCorrupt == true)
					return true;

				logWarning(ErrorMessages.INSTANCE.getMessage("SKIPPED_RESTORING_THE_FILE", context.job.getSettings().getLocale(), new Object[]
					{
						fileStatus.getPath()
					}));
				// On refusal the file counts as skipped. Progress from the row's sizes is reported
				// only if a row existed.
				onSkip();

				if (prevStatus != null)
					reportCurrentProgress(prevStatus.getDownloadedSize(), prevStatus.getRestoredSize(), file);

				return false;
			}
			catch (SQLException e)
			{
				String msg = "[RestoreFileSetV2.isContinueWithCorruption] Fail to access temp table for '" + file.getCanonicalPath() + "'. Reason=" + StackTraceFormatter.format(e, debugOn);
				throw new RuntimeException(msg, e);
			}
		}
	}

	/**
	 * Returns true when sequential write is supported, when fileBaseOn is set, when there is no
	 * writer, or when the writer cannot write chunks. The probe writer is created only to be asked
	 * and is then dropped.
	 */
	final boolean needsRestore(RestoreFile file)
	{
		if (supportsSeqWrite() == true)
			return true;

		OutputWriter writer = createWriter(new RestoreFileInfo(file, null));
		return fileBaseOn == true || writer == null || writer.supportsChunkWrite() != true;
	}

	final OutputWriter createStream(RestoreFile file)
	{
		RestoreFileInfo fileInfo;

		if (file instanceof RestoreFileInfo)
		{
			fileInfo = (RestoreFileInfo) file;
		}
		else
		{
			FileRestorer restorer = createRestoreFileSet(file);

			if (restorer == null)
				return null;

			fileInfo = new RestoreFileInfo(file, restorer);
		}

		return createWriter(fileInfo);
	}

	/**
	 * The directory comes from the writer's temp dir, or "_partial" under tmpRoot, and is created
	 * if it is missing. The counter advances past names already on disk: with the counter at 3 and
	 * "3.partial" present, the result is "4.partial" and the counter ends at 5.
	 */
	@SuppressWarnings("Duplicates")
	private File createPartialFile(PartialOutputWriter writer, File tmpRoot)
	{
		File path = writer.getTempDir();

		if (path == null)
		{
			path = new File(tmpRoot, tempDirName);
		}

		if (FileUtil.exists(path) != true)
		{
			FileUtil.mkdirs(path);
		}

		File file;

		do
		{
			file = new File(path, String.valueOf(fileNameCounter++) + partialSuffix);
		}
		while (FileUtil.exists(file));

		OutputFiles.register(file);

		return file;
	}

	/**
	 * Returns null when the instance is destroyed, when there is no writer, or when opening fails
	 * or is skipped. A shared-block file gets a fresh writer with its own partial file on every
	 * call, starts from 0 and gets no row. Other files resume through outputManager from the row's
	 * temp path and restored size.
	 */
	final OutputWriter openStream(RestoreFile file)
	{
		if (destroyed == true)
		{
			logInfo("[RestoreFileSetV2.openStream] This instance already destroy before the access to '" + file.getCanonicalPath() + "'");
			return null;
		}

		synchronized (tempTableLock)
		{
			boolean sharedBlock = file.isSharedBlock();
			TableFileInfo target = new TableFileInfo(file, getExpectedSize(file));
			TableFileInfo exist = null;
			File partialFile = null;
			boolean newTask = false;
			OutputWriter stream = null;

			boolean isOpenSuccess = true;
			String detailMsg = "WriteStart";

			try
			{
				if (sharedBlock)
				{
					newTask = true;
					stream = createStream(file);

					if (stream == null)
						return null;

					if (stream instanceof PartialOutputWriter)
					{
						partialFile = createPartialFile((PartialOutputWriter) stream, context.job.backupSet.getTempDir());
						((PartialOutputWriter) stream).setPartialFile(partialFile);
					}

					stream.init(0, getExpectedSize(file));
				}
				else
				{
					exist = tmpFileTable.find(target);

					String path = exist != null ? exist.getTempPath() : null;
					partialFile = path != null ? new File(path) : null;

					// The task is new when no row exists or the row still has its new-task flag.
					// Opening succeeds only when there is no row or the row is enabled.
					newTask = exist == null || exist.isNewTask();
					stream = outputManager.open(target.getPath(), target.getBackupJob(), new OutputRequest(file, partialFile));

					if (stream == null)
						return null;
					else if (stream instanceof PartialOutputWriter)
						partialFile = ((PartialOutputWriter) stream).getPartialFile();

					isOpenSuccess = exist == null || exist.isRestoreEnabled();
					stream.init(exist != null ? exist.getRestoredSize() : 0L, getExpectedSize(file));
				}

				// The write task of a DirectWriter is submitted only for a new task, and newTask
				// is cleared so later opens do not submit it again. A writer that is not ready
				// counts as a skip, and its progress is reported from the row.
				if (stream instanceof DirectWriter && newTask == true)
				{
					newTask = false;
					isOpenSuccess = stream.isReady();

					if (isOpenSuccess == true)
					{
						WriteTask writeTask = stream.getWriteTask();

						if (writeTask != null)
							directWriteExecutor.execute(writeTask, "[DirectWriter] " + target.getPath());
					}
					else
					{
						onSkip();

						if (exist == null)
						{
							reportCurrentProgress(0, 0, file);
						}
						else
						{
							reportCurrentProgress(exist.getDownloadedSize(), exist.getRestoredSize(), file);
						}

						detailMsg = "WriteStartButSkip";
					}
				}
			}
			catch (Throwable t)
			{
				// A table failure is rethrown unchecked. Any other failure is logged and turned
				// into a failed open, which stores status 2 with the error text.
				if (t instanceof SQLException)
				{
					String msg = "[RestoreFileSetV2.openStream] Fail to access temp table for '" + file.getCanonicalPath() + "'. Reason=" + StackTraceFormatter.format(t, debugOn);
					throw new RuntimeException(msg, t);
				}
				else
				{
					logError(t);
					isOpenSuccess = false;
					detailMsg = "WriteStartError (" + t.getMessage() + ")";
				}
			}

			// A missing row or a restored size of -1 means the file starts over. The stored sizes
			// are zeroed and the stream is reset. Shared blocks never have a row, so their stream
			// is always reset.
			boolean needReset = exist == null || exist.getRestoredSize() == -1L;

			if (sharedBlock == false)
			{
				try
				{
					int status = isOpenSuccess == true ? 0 : 2;

					if (exist == null)
					{
						tmpFileTable.insert(new TableFileInfo(target.getPath(), target.getBackupJob(), partialFile != null ? partialFile.getAbsolutePath() : "-", 0, 0, target.getExpectedSize(), target.isSeqRestore(), status, detailMsg, false, target.isCorruptionCheckRequired()));
					}
					else if (exist.isNewTask() != newTask || exist.isRestoreEnabled() != isOpenSuccess || needReset != false)
					{
						tmpFileTable.update(exist, new TableFileInfo(exist.getPath(), exist.getBackupJob(), exist.getTempPath(), needReset != false ? 0 : exist.getDownloadedSize(), needReset != false ? 0 : exist.getRestoredSize(), exist.getExpectedSize(), exist.isSeqRestore(), status, detailMsg, newTask, exist.isCorruptionCheckRequired()));
					}
				}
				catch (SQLException e)
				{
					String msg = "[RestoreFileSetV2.openStream] Fail to access temp table for '" + file.getCanonicalPath() + "'. Reason=" + StackTraceFormatter.format(e, debugOn);
					throw new RuntimeException(msg, e);
				}
			}

			if (isOpenSuccess != true)
				return null;

			if (needReset == true)
				stream.reset();

			return stream;
		}
	}

	/**
	 * For non-shared files the writer is released, and the sizes are added to the row unless an
	 * error is given, in which case the previous sizes stay. For example, a row at 600 of 1000
	 * plus a call with 400 reaches 1000 and is marked status 1, WriteCompleted. A result below the
	 * expected size returns without completing, so later chunks keep writing.
	 */
	@SuppressWarnings("Duplicates")
	final void closeStream(RestoreFile file, int downloadedSize, int restoredSize, OutputWriter writer, Throwable t)
	{
		if (destroyed == true)
		{
			logInfo("[RestoreFileSetV2.closeStream] Instance already destroy before the access to '" + file.getCanonicalPath() + "'");
			return;
		}

		synchronized (tempTableLock)
		{
			long actualSize;
			long restoredSize_ = restoredSize;
			boolean sharedBlock = file.isSharedBlock();

			TableFileInfo target = new TableFileInfo(file, getExpectedSize(file));

			if (sharedBlock == false)
			{
				outputManager.release(writer);

				try
				{
					TableFileInfo status = tmpFileTable.find(target);

					if (status == null)
						throw new RuntimeException("[RestoreFileSetV2.closeStream] Status of '" + target.getPath() + "' not found");

					restoredSize_ = t != null ? status.getRestoredSize() : status.getRestoredSize() + restoredSize;
					actualSize = t != null ? status.getDownloadedSize() : status.getDownloadedSize() + downloadedSize;

					int restoreStatus = status.getStatus();
					String restoreStatusText = status.getStatusText();

					if (t != null)
					{
						restoreStatus = 2;
						restoreStatusText = "WriteStopError (" + t.getMessage() + ")";
					}
					else if (restoredSize_ >= status.getExpectedSize())
					{
						restoreStatus = 1;
						restoreStatusText = "WriteCompleted";
					}

					tmpFileTable.update(status, new TableFileInfo(status.getPath(), status.getBackupJob(), status.getTempPath(), actualSize, restoredSize_, status.getExpectedSize(), status.isSeqRestore(), restoreStatus, restoreStatusText, status.isNewTask(), status.isCorruptionCheckRequired()));

					if (t == null)
					{
						long storedSize = status.getExpectedSize();

						// The overshoot is detected only after the row has already been updated
						// with the larger size.
						if (restoredSize_ > storedSize)
							throw new RuntimeException("[RestoreFileSetV2.closeStream] Un-expected writing fault on '" + status.getPath() + "'. Reason = 'CurrentSize:" + restoredSize_ + "', ExpectedSize:" + storedSize + "'");
						else if (restoredSize_ < storedSize)
							return;
					}
				}
				catch (SQLException e)
				{
					String msg = "[RestoreFileSetV2.closeStream] Fail to access temp table for '" + file.getCanonicalPath() + "'. Reason=" + StackTraceFormatter.format(e, debugOn);
					throw new RuntimeException(msg, e);
				}
			}
			else
			{
				// A shared-block write must match the expected size exactly. There is no row to
				// accumulate into.
				actualSize = downloadedSize;

				if (restoredSize != target.getExpectedSize())
					throw new RuntimeException("[RestoreFileSetV2.closeStream] Un-expected writing fault on '" + target.getPath() + "'. Reason = 'CurrentSize:" + restoredSize + "', ExpectedSize:" + target.getExpectedSize() + "'");
			}

			try
			{
				// Failures in complete or finish are only logged, so the skip accounting and the
				// write-task submission below still run.
				if (sharedBlock == false)
					outputManager.complete(target.getPath(), target.getBackupJob());
				else
					writer.finish();
			}
			catch (Throwable e)
			{
				logError(e);
			}

			if (t != null)
			{
				onSkip();
				reportCurrentProgress(actualSize, restoredSize_, file);
			}

			// A DirectWriter already got its write task in openStream.
			if (writer instanceof DirectWriter)
				return;

			// Handle indirect write
			try
			{
				// An indirect writer's task is queued only after the data is complete. A writer
				// that is not ready counts as a skip, unless an error has already been reported
				// above.
				if (writer.isReady() == true)
				{
					WriteTask writeTask = writer.getWriteTask();

					if (writeTask != null)
						directWriteExecutor.execute(writeTask, "[IndirectWriter] " + target.getPath());
				}
				else if (t == null)
				{
					onSkip();
					reportCurrentProgress(actualSize, restoredSize_, file);
				}
			}
			catch (Throwable e)
			{
				logError(e);
			}
		}
	}

	/**
	 * Negative sizes are clamped to 0, so a restored size of -1 is reported as 0. The file's
	 * stored and expected totals are reported alongside.
	 */
	private void reportCurrentProgress(long actualSize, long copiedSize, RestoreFile file)
	{
		actualSize = actualSize < 0L ? 0L : actualSize;
		copiedSize = copiedSize < 0L ? 0L : copiedSize;

		context.job.reportProgress(false, false, actualSize, copiedSize);
		context.job.reportTotalSize(false, false, getStoredSize(file), getExpectedSize(file));
	}

	private void onSkip()
	{
	}

	final void resetProgress()
	{
		context.job.reportProgress(true, true, 0L, 0L);
	}

	/**
	 * The actual size is reported both as the transferred amount and as the restored size.
	 */
	private void reportSize(int actualSize, int copiedSize)
	{
		context.job.reportTransferredSize(actualSize, copiedSize);
		context.job.reportRestoredSize(actualSize);
	}

	/**
	 * A null group name means the file belongs to no group, and the group checks then let it
	 * through.
	 */
	protected String getGroupName(RestoreFile file)
	{
		return null;
	}

	protected boolean isGroupRestorable(String groupName)
	{
		return true;
	}

	protected void onGroupComplete(String groupName)
	{
		// Can be implemented by sub class when restore of file group is completed.
	}

	/**
	 * A missing table, name or row returns true. A restored count of -1 means no decision has been
	 * made yet: isGroupRestorable is asked once, and the finally stores the result with a count of
	 * 0 even if the call throws. Later calls return the stored flag. Every failure is rethrown as
	 * an IOException that keeps only the message.
	 */
	final boolean checkGroupRestore(RestoreFile file) throws IOException
	{
		synchronized (groupLock)
		{
			if (tmpGroupTable == null)
				return true;

			try
			{
				String groupName = getGroupName(file);
				TableGroupInfo status = groupName != null ? tmpGroupTable.find(new TableGroupInfo(groupName)) : null;

				if (status == null)
					return true;
				else if (status.getRestoredCount() != -1)
					return status.isRestorable();

				boolean result = false;

				try
				{
					result = isGroupRestorable(groupName);
				}
				finally
				{
					tmpGroupTable.update(status, new TableGroupInfo(groupName, status.getFileCount(), 0, result));
				}

				return result;
			}
			catch (Throwable t)
			{
				throw new IOException(t.getMessage());
			}
		}
	}

	/**
	 * Counts one more restored file for a restorable group and throws past the group's file count.
	 * With a count of 3, calls one and two keep the flag true. The third call runs onGroupComplete
	 * and stores the flag false, so later calls return early and checkGroupRestore then returns
	 * false for that group.
	 */
	final void markGroupRestored(RestoreFile file) throws IOException
	{
		synchronized (groupLock)
		{
			if (tmpGroupTable == null)
				return;

			try
			{
				String groupName = getGroupName(file);
				TableGroupInfo status = groupName != null ? tmpGroupTable.find(new TableGroupInfo(groupName)) : null;

				if (status == null)
					return;
				else if (status.isRestorable() == false)
					return;

				int restoreCount = status.getRestoredCount() + 1;

				if (restoreCount > status.getFileCount())
					throw new RuntimeException("[RestoreFileSetV2.restoreCompletedForGroup] Un-expected file count occur on group '" + groupName + "'");

				boolean isCompleted = true;

				if (restoreCount == status.getFileCount())
				{
					isCompleted = false;
					onGroupComplete(groupName);
				}

				tmpGroupTable.update(status, new TableGroupInfo(groupName, status.getFileCount(), restoreCount, isCompleted));
			}
			catch (Throwable t)
			{
				throw new IOException(t.getMessage());
			}
		}
	}

	/**
	 * Without a temp root this returns true without any lookup. Otherwise the single file is
	 * looked up under the temp root, and a non-null result means it is present.
	 */
	protected boolean hasBackupFile(BackupFile file)
	{
		String tempRoot = getTempRoot();

		if (tempRoot == null || "".equals(tempRoot))
			return true;

		BackupFileCloud access = getFileAccess(null);

		return access.lookupBackupFile(tempRoot, new BackupFileIterator(Collections.singletonList(file).iterator(), null)) != null;
	}
}

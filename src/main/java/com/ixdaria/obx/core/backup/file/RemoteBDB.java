package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIndex;
import com.ixdaria.afc.bfs.cloud.BackupInfoDB;
import com.ixdaria.afc.bfs.cloud.SubIndexKey;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventListenerAdapter;
import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The index of a backup set that a job works on (backs up into, or restores and lists from): the
 * job, the set and its working folder, the job's event log, and the index's own settings. The
 * index's own messages (eventSource) go to the job's log while the index is open. The settings
 * below are read from the system properties of the same name
 * (com.ixdaria.obx.core.backup.file.RemoteBDB.name).
 */
public abstract class RemoteBDB implements BackupFileIndex
{
	private static final String PREFIX = "com.ixdaria.obx.core.backup.file.RemoteBDB.";

	/** The job whose index every run starts from ("" for the destination's last usable job). */
	public static String DEFAULT_JOB_ID = System.getProperty(PREFIX + "defaultJobId", "");
	/** Ignores the job the destination's statistics name as the last uploaded index. */
	public static boolean ignoreLastUploadedJob = Boolean.getBoolean(PREFIX + "ignoreLastUploadedJob");
	public static boolean debugMode = Boolean.getBoolean(PREFIX + "debug");
	/** The most backup jobs looked at for a usable index. */
	public static int maxIndexCandidates = Integer.getInteger(PREFIX + "maxIndexCandidates", 30).intValue();
	/** The age from which a job's log file is archived (default 7 days). */
	public static long archiveAgeMillis = Long.getLong(PREFIX + "archiveAgeMillis", 7L * 24 * 3600 * 1000).longValue();
	/** How many archived index files are kept. */
	public static int archiveKey = Integer.getInteger(PREFIX + "archiveCount", 5).intValue();

	protected ProjectInfo project;
	protected BackupSet backupSet;
	protected File homeFolder;
	protected BackupSetEvent event;
	protected String jobId;
	protected String jobType;
	protected String jobComment;
	protected String resolvedJobId;
	protected File indexFolder;
	protected File indexDbFile;
	/** The folder of the backup-info database, and the database, while open. */
	protected File dbFolder;
	protected BackupInfoDB backupInfoDb;
	protected boolean backupInfoEnabled;
	protected boolean disabled = Boolean.getBoolean(PREFIX + "disabled");
	protected boolean forceFullUpload = Boolean.getBoolean(PREFIX + "forceFullUpload");
	protected boolean forceRebuild = Boolean.getBoolean(PREFIX + "forceRebuild");
	protected boolean resetIndex = Boolean.getBoolean(PREFIX + "resetIndex");
	protected boolean skipLogSync = Boolean.getBoolean(PREFIX + "skipLogSync");
	protected boolean vacuumOnClose = !"false".equalsIgnoreCase(System.getProperty(PREFIX + "vacuumOnClose"));
	/** The tag and flag the index's file handlers mark their entries with. */
	protected String profileTag = "";
	protected boolean profileFlag = false;
	/** Keys of sub-indexes that are already in their stored (encoded) form. */
	protected final Pattern subIndexPattern = SubIndexKey.PATTERN;
	protected final GeneralEvent eventSource = new GeneralEvent();
	protected final EventListenerAdapter eventListener = new EventListenerAdapter()
	{
		@Override
		public void onInfoEvent(EventMessage message)
		{
			if (event != null)
			{
				event.fireLogInfoEvent(message.toString());
			}
		}

		@Override
		public void onWarnEvent(EventMessage message)
		{
			if (event != null)
			{
				event.fireLogWarnEvent(message.toString());
			}
		}

		@Override
		public void onErrorEvent(EventMessage message)
		{
			if (event != null)
			{
				event.fireLogErrorEvent(message.toString());
			}
		}
	};

	protected RemoteBDB()
	{
	}

	public RemoteBDB(ProjectInfo project, BackupSet backupSet, String homePath, BackupSetEvent event, String jobId, String jobType, String jobComment)
	{
		this.project = project;
		this.backupSet = backupSet;
		this.homeFolder = new File(homePath);
		this.event = event;
		this.jobId = jobId;
		this.jobType = jobType;
		this.jobComment = jobComment;
		this.resolvedJobId = jobId;
		eventSource.addListener(eventListener);
	}

	/** A job ID as the log shows it ("" and null as "Current"). */
	public static String toDisplayJobName(String jobId)
	{
		return jobId == null || "".equals(jobId) ? "Current" : jobId;
	}

	/** The paths as one list for a server call: separated by new lines. */
	public static String toFileList(List<String> paths)
	{
		StringBuilder sb = new StringBuilder();
		for (String path : paths)
		{
			if (sb.length() > 0)
			{
				sb.append('\n');
			}
			sb.append(path);
		}
		return sb.toString();
	}

	/** A pattern matching exactly the given file names. */
	public static String toFileNamePattern(String[] names)
	{
		StringBuilder sb = new StringBuilder();
		for (String name : names)
		{
			if (sb.length() > 0)
			{
				sb.append('|');
			}
			sb.append(Pattern.quote(name));
		}
		return sb.toString();
	}

	/**
	 * Whether the job belongs to a set backed up from several computers: its index is kept in
	 * sub-indexes (one a computer), not in the main index.
	 */
	public boolean isRemoteJob()
	{
		return backupSet != null && backupSet.isMultipleHostBackupSet();
	}

	/** The job the log shows for the index when the index names none: this handle's own. */
	protected String getFallbackJobId()
	{
		return jobId;
	}

	/** The name of the delta of an index file made in a job. */
	protected String getDeltaFileName(String fileName, String jobId)
	{
		return fileName + "." + jobId;
	}

	/** Makes the working folder of the set's index before the index is opened. */
	protected void prepareBackupSet(BackupSet backupSet) throws IOException
	{
		if (!homeFolder.isDirectory() && !homeFolder.mkdirs())
		{
			throw new IOException("Failed to create folder \"" + homeFolder.getAbsolutePath() + "\"");
		}
	}

	/** Forgets what the handle resolved for the job. */
	public void clearJob(String jobId)
	{
		if (jobId != null && jobId.equals(resolvedJobId))
		{
			resolvedJobId = this.jobId;
		}
	}

	/** The job log the index writes to from now on. */
	public void setEvent(BackupSetEvent event)
	{
		this.event = event;
	}

	public abstract void open() throws Exception;

	protected abstract boolean downloadIndexFiles(IndexSource indexSource) throws com.ixdaria.alrero.core.bset.file.IndexDownloadException, IOException;

	protected abstract void openNewIndex() throws Exception;

	protected abstract void rebuildIndex() throws IndexRebuildException, InterruptedException;

	protected abstract com.ixdaria.afc.bfs.v6.BackupFileHandler createBackupFileHandler(GeneralEvent event, Iterator iterator, String backupJobID, String productType);

	protected abstract Iterator listAll(String path);

	public abstract Iterator<BackupFile> listFiles(String path);

	public abstract com.ixdaria.afc.bfs.BackupFileIterator listFilesByName(String fileName);

	public abstract BackupFile getCurrentFile(BackupFile backupFile);

	public abstract boolean isEmpty(boolean checkIndexOnly) throws CloudFileException;

	public abstract BackupFile getBackupFile(String fileKey, String fileType);
}

/*
 * Shares one job's state among its request tasks. Every map is concurrent, so tasks on several
 * threads can read and write them without a lock of their own. The two private maps are keyed by
 * an entry's full path and hand each value out once.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.delta.DeltaOptions;
import com.ixdaria.afc.io.Crypto;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backup job that a file's delta belongs to: its job id (the version date of what it
 * writes), and what the job's request tasks share: the set's encryption by key string
 * (cryptoCache), the state of the uploads (uploadContext), items fetched ahead of their task and
 * streams of their own for files read another way than from their path.
 */
public class BackupSessionContext
{
	private final String backupJob;

	public final Map<String, Crypto> cryptoCache = new ConcurrentHashMap<String, Crypto>();
	public final Map<String, Object> uploadContext = new ConcurrentHashMap<String, Object>();

	private final Map<String, SizedInputStreamHolder> cachedItems = new ConcurrentHashMap<String, SizedInputStreamHolder>();
	private final Map<String, InputStream> customStreams = new ConcurrentHashMap<String, InputStream>();

	public BackupSessionContext(String backupJob)
	{
		this.backupJob = backupJob;
	}

	public String getBackupJob()
	{
		return backupJob;
	}

	/** The data of an item fetched ahead of its task (taken once), or null. */
	public SizedInputStreamHolder getCachedItem(BackupFileLocal file)
	{
		// Because of remove, a second call for the same path gives null.
		return cachedItems.remove(file.getFullPath());
	}

	/** The stream a file is read from instead of its path (taken once), or null. */
	public InputStream getCustomInputStream(BackupFileLocal file, DeltaOptions options)
	{
		// Taken out the same way as cached items, so only the first caller gets the stream.
		return customStreams.remove(file.getFullPath());
	}
}

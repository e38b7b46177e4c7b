package com.ixdaria.afc.bfs.cloud;

import com.alrero.backupcmd.TransferInput;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.ChunkRef;
import com.ixdaria.afc.bfs.ChunkResult;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.event.FileEvent;
import com.ixdaria.afc.io.UserInputStream;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Where the backup files of a set go: one destination of the set, and the file engine's writer
 * on it (CloudManager), which stores each uploaded entry and records it in the set's index.
 */
public class BackupFileCloud
{
	private final AbstractDestination destination;
	private final com.ixdaria.afc.bfs.cloud.CloudManager writer;

	// Where the chunks of the files lie (key of each chunk, destination pool), and the index of the
	// backup files kept there; a restore reads the files through these.
	private final ChunkKeyResolver keys;
	private final CloudDestinationSet pool;
	private final ArrayList<BackupFile> index = new ArrayList<BackupFile>();

	public BackupFileCloud(AbstractDestination destination)
	{
		this(destination, null, null, null);
	}

	public BackupFileCloud(AbstractDestination destination, ChunkKeyResolver keys, CloudDestinationSet pool)
	{
		this(destination, null, keys, pool);
	}

	public BackupFileCloud(AbstractDestination destination, com.ixdaria.afc.bfs.cloud.CloudManager writer)
	{
		this(destination, writer, null, null);
	}

	private BackupFileCloud(AbstractDestination destination, com.ixdaria.afc.bfs.cloud.CloudManager writer, ChunkKeyResolver keys, CloudDestinationSet pool)
	{
		this.destination = destination;
		this.writer = writer;
		this.keys = keys;
		this.pool = pool;
	}

	public AbstractDestination getDestination()
	{
		return destination;
	}

	/** Records a backup file kept on this destination (its index entry with its chunk list). */
	public synchronized void addBackupFile(BackupFile file)
	{
		index.add(file);
	}

	/** The indexed file with this file id in that job (the id and job name it), or null; withChunks false leaves out its chunk list. */
	public synchronized BackupFile getBackupFile(String inBackupJob, String backupJob, long id, boolean withChunks)
	{
		for (BackupFile bf : index)
		{
			if (bf.getFileID() == id && eq(backupJob, bf.getBackupJob()))
			{
				BackupFile copy = new BackupFile(bf);
				if (!withChunks)
					copy.setChunks(null);
				return copy;
			}
		}
		return null;
	}

	private synchronized BackupFile find(String inBackupJob, String path, long backupJob)
	{
		for (BackupFile bf : index)
			if (eq(path, bf.getCanonicalPath()) && bf.getLongBackupJob() == backupJob && (inBackupJob == null || eq(inBackupJob, bf.getInBackupJob())))
				return bf;
		return null;
	}

	private static boolean eq(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Opens the chunks of the file at path in that job: its chunk list and one stream over them in
	 * order. The stream reads each chunk as it comes to it (sequential, loadAhead and verify ask
	 * for nothing more here).
	 */
	public ChunkResult<ChunkInfo> openChunks(String inBackupJob, String path, long backupJob, boolean sequential, Boolean loadAhead, boolean verify) throws CloudException
	{
		BackupFile bf = find(inBackupJob, path, backupJob);
		if (bf == null)
			throw new CloudException("[BackupFileCloud.openChunks] No backup file '" + path + "' in job " + backupJob);
		ArrayList<ChunkInfo> chunks = bf.getChunks();
		return new ChunkResult<ChunkInfo>(chunks != null ? chunks : new ArrayList<ChunkInfo>(), new ChunkedInputStream(keys, pool, bf));
	}

	/** Opens the data of one chunk in a data block: the block's object under the blocks home, from the chunk's offset for its length. */
	public ChunkResult<ChunkInfo> openChunksByRef(String inBackupJob, String path, ChunkRef ref, String tempRoot, boolean verify) throws CloudException
	{
		CloudManager manager = pool.getCloudManagerFor(ref.getDestIdx());
		if (manager == null)
			throw new CloudException("[BackupFileCloud.openChunksByRef] No destination " + ref.getDestIdx() + " for " + ref);
		try
		{
			InputStream in = manager.openInputStream(path + "/" + ref.getBlockSeq());
			long skip = ref.getOffset();
			while (skip > 0)
			{
				long n = in.skip(skip);
				if (n <= 0)
					throw new CloudException("[BackupFileCloud.openChunksByRef] Block ends before offset " + ref.getOffset() + " of " + ref);
				skip -= n;
			}
			return new ChunkResult<ChunkInfo>(Collections.<ChunkInfo>emptyList(), new com.ixdaria.afc.io.InputStreams.LimitedInputStream(in, ref.getLength()));
		}
		catch (CloudException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new CloudException("[BackupFileCloud.openChunksByRef] " + e.getMessage(), e);
		}
	}

	/**
	 * Where the data of a restore file lies, as one chunk: the file's id, its data block (data id)
	 * when it shares one, its job and its stored size.
	 */
	public ChunkInfo getChunkInfo(String inBackupJob, String path, RestoreFile file, boolean withChunks)
	{
		long dataID = file.getDataID() != null ? file.getDataID() : -1L;
		return new ChunkInfo(0, file.getFileID(), dataID, file.getLongBackupJob(), 0, 0, 0L, file.getFileSize(), file.getActualOrgFileSizeLong(),
			file.isSupportBlockEncrypt(), (byte) 1, -1L, null, (byte) 0, null, (byte) 0, 0, 0L, 0L, 0L, 0, 0, 0L, true, null, file.getBackupJob(), path, false);
	}

	/** The first file of files that this destination's index holds, or null. */
	public BackupFile lookupBackupFile(String tempRoot, BackupFileIterator files)
	{
		while (files.hasNext())
		{
			BackupFile bf = files.nextBackupFile();
			if (find(bf.getInBackupJob(), bf.getCanonicalPath(), bf.getLongBackupJob()) != null)
				return bf;
		}
		return null;
	}

	/**
	 * Stores one entry in the job group versionFolder under cloudName: its data read from in (none
	 * for a folder or link), made by jobName; counted in counter.
	 *
	 * @throws FileModifiedException when the source gave another number of bytes than the entry's
	 *     size (it changed while it was read)
	 */
	public void upload(String versionFolder, String cloudName, BackupFile file, final UserInputStream in, String jobName,
		String fileType, FileEvent event, IntegrityCounter counter, boolean fixedSizeBlock, boolean blockDelta, int transferCount,
		String deltaCacheIV) throws CloudException
	{
		if (writer == null)
			throw new CloudException("[BackupFileCloud.upload] No writer on destination \"" + (destination == null ? "" : destination.getName()) + "\"");
		try
		{
			writer.upload(versionFolder, cloudName, file, in == null ? null : new TransferInput()
			{
				public int read() throws IOException { return in.read(); }
				public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len); }
				public String getChecksum() { return ""; }
				public long getBytes() { return in.getRawReadSize(); }
				public long getCount() { return in.getTotalReadSize(); }
			}, jobName, fileType, event, writer);
		}
		catch (CloudException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new CloudException("[BackupFileCloud.upload] \"" + cloudName + "\": " + e.getMessage(), e);
		}
		if (in != null && file.getFileSize() != in.getRawReadSize())
			throw new FileModifiedException("\"" + cloudName + "\" changed while it was read (" + in.getRawReadSize() + " of " + file.getFileSize() + " bytes)");
		counter.add(in == null ? 0L : in.getRawReadSize());
	}

	/** The writer and its index belong to the set's run, which closes them; nothing is held here. */
	public void release()
	{
	}
}

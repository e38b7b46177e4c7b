/*
 * Opens chunk streams and resolves backup files for a restore's sources. open wraps the chunk
 * stream so that every read first checks whether the file set was asked to stop. getFile looks up
 * a backup file by id and wraps it as a RestoreFile, throwing instead of returning null.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Opens what the sources of a restore read: the chunks of a backup file, as a stream that ends
 * with an InterruptedIOException once the restore is asked to stop, and the file a chunk info
 * names.
 */
public class SourceFactory
{
	private final RestoreFileSet fileSet;

	SourceFactory(RestoreFileSet fileSet)
	{
		this.fileSet = fileSet;
	}

	public InputStream open(BackupFileCloud access, RestoreFile file) throws IOException
	{
		// Opens the chunk stream of the file's canonical path, addressed by its in-backup job and
		// its long backup job.
		InputStream in = access.openChunks(file.getInBackupJob(), file.getCanonicalPath(), file.getLongBackupJob(), true, true, true).getStream();

		return new FilterInputStream(in)
		{
			@Override
			public int read() throws IOException
			{
				// The check runs before each read call, so a stop takes effect at the next call,
				// not in the middle of one.
				checkStop();
				return super.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				checkStop();
				return super.read(b, off, len);
			}
		};
	}

	private void checkStop() throws InterruptedIOException
	{
		if (fileSet.isStopRequested())
			throw new InterruptedIOException("[SourceFactory] Restore stopped");
	}

	/** The backup file with this id in the chunk info's job, as a restore file. */
	public RestoreFile getFile(BackupFileCloud access, ChunkInfo info, long id) throws IOException
	{
		BackupFile bf = access.getBackupFile(info.getInBackupJob(), info.getBackupJob(), id, true);

		// A missing file becomes an IOException that names the id and the job.
		if (bf == null)
			throw new IOException("[SourceFactory] No backup file with id " + id + " in job " + info.getBackupJob());

		return new RestoreFile(bf);
	}
}

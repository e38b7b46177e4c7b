/*
 * Runnable for one chunked file: it runs ChunkHandler.restore and logs any Throwable through the
 * file set instead of letting it end the thread.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.bfs.RestoreFile;

/**
 * Restores one file kept in chunks on the restore's chunk threads; a failure goes to the log.
 */
class ChunkRestoreTask implements Runnable
{
	private final ChunkHandler handler;
	private final RestoreFile file;

	ChunkRestoreTask(ChunkHandler handler, RestoreFile file)
	{
		this.handler = handler;
		this.file = file;
	}

	public void run()
	{
		try
		{
			handler.restore(file);
		}
		catch (Throwable t)
		{
			handler.fileSet.logError(t);
		}
	}
}

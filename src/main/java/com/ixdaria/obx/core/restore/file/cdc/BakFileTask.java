/*
 * Wraps one BakHandler.restore call as a Runnable, so it can run on a pool thread or directly.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.obx.core.restore.file.cdc.cache.CacheEntry;
import com.ixdaria.obx.core.restore.file.cdc.source.SourceReader;

/**
 * Restores the file of one source (on the bak-file threads, or on the calling thread for a
 * sequential write); a failure goes to the log.
 */
class BakFileTask implements Runnable
{
	private final BakHandler handler;
	private final SourceReader source;
	private final SeqWrite seqRestore;
	private final CacheEntry cache;

	BakFileTask(BakHandler handler, SourceReader source, SeqWrite seqRestore, CacheEntry cache)
	{
		this.handler = handler;
		this.source = source;
		this.seqRestore = seqRestore;
		this.cache = cache;
	}

	public void run()
	{
		try
		{
			handler.restore(source, seqRestore, cache);
		}
		catch (Throwable t)
		{
			// Any Throwable, errors included, is logged through the handler's file set and
			// swallowed. One failed source therefore does not end the thread or stop other tasks.
			handler.fileSet.logError(t);
		}
	}
}

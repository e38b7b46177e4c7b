package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.cloud.CloudOfflineException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.util.InterruptibleTask;
import com.alrero.cbs.NonRetryableException;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * Writes one filled buffer to the owner's current pool. It retries there, then moves to the next
 * pool, until a write succeeds or every pool from firstPoolIndex round has failed.
 */
class FlushData implements InterruptibleTask
{
	private volatile Thread flushThread;
	private String          filePath;
	private byte[]          data;
	private int             length;
	private ChunkInfo       chunk;
	final ChunkedOutputStream owner;

	/**
	 * @param owner the owner of this object.
	 */
	FlushData( ChunkedOutputStream owner, String filePath, byte[] data, int length )
	{
		this.owner = owner;
		flushThread = null;
		this.filePath = filePath;
		this.data = data;
		this.length = length;
		this.chunk = new ChunkInfo( 0, this.length );
		// The chunk joins owner.chunks at construction with offset 0, and run sets the real offset
		// later.
		owner.chunks.add( this.chunk );
	}

	public void interruptFlush()
	{
		if ( flushThread != null )
		{
			flushThread.interrupt();
		}

	}

	public void run()
	{
		String errPrefix = "[ChunkedOutputStream.FlushData.run] ";

		flushThread = Thread.currentThread();

		com.ixdaria.afc.cloud.CloudManager currentPool = null;

		boolean isClientError = false;

		String bfsPath = null;
		Throwable t = null;

		bfsPath = com.ixdaria.afc.util.PathUtil.getParentPath( filePath );

		// Pool index currently used by the owner
		int poolIndex = owner.currentIndex;
		// The chunk starts where the file currently ends on this pool, or at 0 when there are no
		// pools.
		long beginIndex = owner.pools.isEmpty() ? 0 : owner.pools.getFileSize( poolIndex );
		chunk.setOffset( beginIndex );

		// Get the current pool
		currentPool = owner.pools.getPool( poolIndex );

		// Up to 10 attempts. From the second on, each waits 1000 * 2^i ms: 2 s, 4 s ... 512 s,
		// about 17 minutes in all. A notify on owner ends a wait early.
		for ( int i = 0; i < 10; i++ )
		{
			try
			{
				// Checking before waiting
				if ( owner.worker.isStopped() )
				{
					throw new InterruptedException();
				}

				if ( i != 0 )
				{
					synchronized ( owner )
					{
						owner.wait( 1000 * ( 1 << i ) );
					}
				}

				// Checking after waiting
				if ( owner.worker.isStopped() )
				{
					throw new InterruptedException();
				}

				currentPool.mkdirs(bfsPath);

				OutputStream out = currentPool.getOutputStream(filePath);
				try
				{
					// Write the data in slices of at most 64KB
					int written = 0;
					while ( written < length )
					{

						// if the stop signal is true, raise an InterruptedException
						if ( owner.worker.isStopped() )
						{
							throw new InterruptedException();
						}

						// Slices of at most 64 KB let a stop request take effect between writes.
						int b = Math.min( 65536, length - written );
						out.write( data, written, b );
						written += b;
					}
				}
				finally
				{
					out.close();
				}
				owner.flushFailed = false;
				return;
			}
			catch ( NonRetryableException sk )
			{
				// Not retried on this pool; the next pool is tried.
				t = sk;
				break;
			}
			catch ( CloudOfflineException ce )
			{
				t = ce;
				break;
			}
			catch ( InterruptedException e )
			{
				// The interrupt is ignored when the owner allows it
				if ( owner.closed )
				{
					// Returns at once, without deleting the file or marking failure.
					return;
				}

				// Mark the flush as failed
				owner.flushFailed = true;

				String errMsg = errPrefix + "OutputStream for backup file, {0}, has been interrupted";
				String msg = MessageFormat.format( errMsg, owner.backupFile.getFullPath() );

				// Indicate that the chunked writer has failed.
				owner.error = new CloudException( msg, e );
				break;
			}
			catch ( IOException e )
			{
				// Check whether the pool has less than 4 chunks of free space left
				long minSpace = CloudBfsConstants.CHUNK_SIZE * 4;
				// If free space still can't be read after 5 tries, it counts as enough and the
				// write is retried.
				long freeSpace = Long.MAX_VALUE;
				for ( int s = 0; s < 5; s++ )
				{
					try
					{
						freeSpace = currentPool.getFreeSpace();
					}
					catch ( CloudException f )
					{
						try
						{
							synchronized ( owner )
							{
								owner.wait( 1000 * ( 5 << s ) );
							}
						}
						catch ( InterruptedException ie )
						{
						}
						if ( owner.worker.isStopped() )
						{
							break;
						}
						continue;
					}
					break;
				}

				// When space is short, this pool is abandoned as a storage error. Otherwise the
				// loop retries it as a client error.
				if ( freeSpace < minSpace )
				{
					String poolName = currentPool.getDescriptor().getCloudName();
					String msg = errPrefix + "Less than " + ( minSpace >> 20 ) + "MB available";
					t = new CloudOfflineException( poolName, msg, e );
					break;
				}
				isClientError = true;
				t = e;
			}
			catch ( Throwable e )
			{
				isClientError = true;
				t = e;
				break;
			}
		}

		// Delete the file on the current pool
		try
		{
			// Only reached after a failure; it drops the partial file from this pool.
			currentPool.delete( filePath );
		}
		catch ( CloudException f )
		{
			// Ignore
		}

		// An interrupt ends the flush without trying other pools.
		if ( owner.flushFailed )
		{
			return;
		}

		// Move to next pool to flush data 
		int nextPool = ( poolIndex + 1 ) % owner.pools.getPoolCount();
		if ( nextPool == owner.originalIndex )
		{
			// If worker index travels to index of the first pool, then flush on all pool failed
			// Indicate that the chunked writer has failed.
			owner.flushFailed = true;

			String msgPattern = null;
			if ( owner.pools.getPoolCount() > 1 )
			{
				msgPattern = " Failed to flush buffer ({0}) to all destination(s) in this pool. Error=''{1}''";
			}
			else
			{
				msgPattern = " Failed to flush buffer ({0}) to this destination. Error=''{1}''";
			}

			String msg = MessageFormat.format( errPrefix + msgPattern, owner.backupFile.getFullPath(), t.toString() );

			// The kind of the last error on the last pool decides the exception type.
			if ( isClientError )
			{
				owner.error = new CloudException( msg, t );
			}
			else
			{
				String poolName = CloudType.Pooled.name();
				owner.error = new CloudOfflineException( poolName, msg, t );
			}

			return;
		}
		else
		{
			// Switch to next pool
			owner.currentIndex = nextPool;
			// Assign next pool for the worker thread
			owner.worker.setPoolIndex( owner.currentIndex );

			// Try to flush buffer to next pool automatically
			run();
		}
	}

	/**
	 * Waiters on owner.lock are always notified, even when releasing the buffer fails. An error
	 * already in owner.error is kept.
	 */
	public void runPostTask()
	{
		String errPrefix = "[ChunkedOutputStream.FlushData.runPostTask] ";
		Throwable t = null;

		try
		{
			// Release chunk buffer to make it available for other chunks
			owner.worker.releaseBuffer( data );
		}
		catch ( ChunkBufferException e )
		{
			if ( owner.error == null )
			{
				t = e;
				String errMsg = errPrefix + " Failed to release chunk buffer ({0})";
				String msg = MessageFormat.format( errMsg, owner.backupFile.getFullPath() );
				// Indicate that the chunked writer has failed.
				owner.error = new CloudException( msg, t );
			}
		}
		finally
		{
			synchronized ( owner.lock )
			{
				owner.lock.notifyAll();
			}
		}

	}
}

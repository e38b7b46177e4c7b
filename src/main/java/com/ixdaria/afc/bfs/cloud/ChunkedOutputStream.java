/*
 * The writing thread fills one buffer at a time. When the buffer is full, sendBuffer hands it with
 * its chunk key to a ChunkFlushTask on the executor, and the writer takes the next buffer from
 * FlushControl, waiting on bufferLock while all buffers are lent. pending counts the submitted
 * tasks: flush and close wait on bufferLock until it reaches zero, then rethrow error if one was
 * stored. Fields read by both the tasks and the writer are volatile. buffer and bufferLength are
 * not guarded, so the stream expects a single writing thread.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.util.TaskExecutor;

import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;

/**
 * Writes a backup file as chunks to a pool of destinations, in the background: each filled buffer
 * (chunkSize bytes) is handed to a {@link ChunkFlushTask} that writes it as its own object (the
 * path the key resolver gives for the chunk's index) to the pool's current destination, retries
 * it there and fails over to the next destination of the pool; later chunks start at the
 * destination that worked last. Each chunk is recorded (destination id, length) in the order of
 * the file, and close() hands the list to the backup file. A write that ends exactly at a chunk
 * boundary sends the full chunk at once; close() and flush() send what the buffer holds.
 * <p>
 * At most threads chunks are written at the same time; a writer waits for a free buffer.
 */
public final class ChunkedOutputStream extends OutputStream implements BackupFileSource
{
	/**
	 * close() gives the backup file a new list with these entries, so later changes to this list
	 * do not reach the file.
	 */
	final ArrayList<ChunkInfo> chunks = new ArrayList<ChunkInfo>();
	final CloudDestinationSet destPool;
	final BackupFile backupFile;
	final FlushControl flushControl;
	final Object bufferLock = new Object();
	// the names FlushData reads the flush state under: the flush control, the buffer lock, the pool
	final FlushControl worker;
	final Object lock = bufferLock;
	final Pools pools = new Pools();
	/**
	 * originalIndex keeps startDest, while currentIndex moves whenever FlushControl records the
	 * destination that later chunks start at.
	 */
	final int originalIndex;
	volatile int currentIndex;
	volatile boolean flushFailed = false;
	volatile boolean closed = false;
	volatile CloudException error;

	private final ChunkKeyResolver context;
	private final int chunkSize;
	private final TaskExecutor executor;
	/**
	 * Null between sends; the next write takes a buffer, so a stream that is never written to
	 * borrows none.
	 */
	private byte[] buffer;
	private int bufferLength = 0;
	/**
	 * Changed only under bufferLock; waitForChunks waits for it to drop to zero.
	 */
	private int pending = 0; // chunks handed to tasks and not finished

	/**
	 * The buffers of one stream and the flush state its tasks share: cancellation and the
	 * destination later chunks start at.
	 */
	final class FlushControl
	{
		private final LinkedList<byte[]> free = new LinkedList<byte[]>();
		/**
		 * Every lent buffer is tracked by array identity until releaseBuffer returns it to free.
		 */
		private final IdentityHashMap<byte[], Boolean> lent = new IdentityHashMap<byte[], Boolean>();
		/**
		 * The constructor sets this to threads + 1, so the writer can fill one buffer while
		 * threads chunks are being written.
		 */
		private final int maxBuffers;
		private volatile boolean cancelled = false;

		FlushControl(int maxBuffers)
		{
			this.maxBuffers = maxBuffers;
		}

		boolean isCancelled()
		{
			// Either this stream's cancel() or the resolver's own cancellation stops the writing.
			return cancelled || context.isCancelled();
		}

		void cancel()
		{
			cancelled = true;
		}

		void setCurrentIndex(int index)
		{
			currentIndex = index;
		}

		/**
		 * Alias of isCancelled under the name FlushData uses.
		 */
		boolean isStopped()
		{
			return isCancelled();
		}

		/**
		 * Alias of setCurrentIndex under the name FlushData uses.
		 */
		void setPoolIndex(int index)
		{
			setCurrentIndex(index);
		}

		/** A free buffer, or null when all are in use. */
		byte[] takeBuffer()
		{
			synchronized (bufferLock)
			{
				byte[] b = free.poll();
				// A new buffer is made only while fewer than maxBuffers are lent; for example,
				// threads 2 allows 3 buffers, and a fourth request returns null until one is
				// released.
				if (b == null && lent.size() < maxBuffers)
					b = new byte[chunkSize];
				if (b != null)
					lent.put(b, Boolean.TRUE);
				return b;
			}
		}

		/** Gives a buffer back once its chunk is written. */
		void releaseBuffer(byte[] b) throws ChunkBufferException
		{
			synchronized (bufferLock)
			{
				// A buffer this stream did not lend, or one released twice, is refused and never
				// enters free.
				if (lent.remove(b) == null)
					throw new ChunkBufferException("[ChunkedOutputStream.releaseBuffer] The buffer is not in use by this stream");
				free.add(b);
			}
		}
	}

	/** The destinations of the pool by index, as FlushData reads them. */
	final class Pools
	{
		boolean isEmpty()
		{
			return destPool.getDestCount() == 0;
		}

		int getPoolCount()
		{
			return destPool.getDestCount();
		}

		CloudManager getPool(int index)
		{
			return destPool.getCloudManager(index);
		}

		/**
		 * Bytes of this file's chunks now on the destination (a chunk that cannot be looked up
		 * counts as absent): where the chunk written there next starts.
		 */
		long getFileSize(int index)
		{
			// Probes each chunk key from 0 to chunks.size()-1 on that destination and adds the
			// sizes of the chunks found; for example, chunks 0 and 1 of 32 MiB present and chunk 2
			// missing give 64 MiB.
			CloudManager m = destPool.getCloudManager(index);
			long size = 0L;
			for (int i = 0, n = chunks.size(); i < n; i++)
			{
				String key = context.resolveKey(backupFile, i);
				try
				{
					if (m.isFile(key))
						size += m.getAttribute(key).getSize();
				}
				catch (CloudException e)
				{
				}
			}
			return size;
		}
	}

	/**
	 * @param context   gives the path of each chunk and tells when the backup is cancelled
	 * @param destPool  the destinations of the pool
	 * @param backupFile the file whose chunks are written
	 * @param startDest index of the destination in the pool the first chunk goes to
	 * @param chunkSize bytes of a chunk
	 * @param threads   chunks written at the same time
	 */
	public ChunkedOutputStream(ChunkKeyResolver context, CloudDestinationSet destPool, BackupFile backupFile, int startDest, int chunkSize,
			int threads)
	{
		this.context = context;
		this.destPool = destPool;
		this.backupFile = backupFile;
		this.originalIndex = startDest;
		this.currentIndex = startDest;
		this.chunkSize = chunkSize;
		// A threads value below 1 is treated as 1, and there is always one more buffer than there
		// are threads.
		this.flushControl = new FlushControl(Math.max(1, threads) + 1);
		this.worker = flushControl;
		this.executor = new TaskExecutor(Math.max(1, threads));
	}

	/**
	 * A stored chunk error is reported before the closed or cancelled messages, so the caller sees
	 * the cause of the first failure.
	 */
	private void check() throws CloudException
	{
		if (error != null)
			throw error;
		if (closed)
			throw new CloudException(MessageFormat.format("[ChunkedOutputStream.write] OutputStream for backup file, {0}, has been closed already",
					backupFile.getFullPath()));
		if (flushControl.isCancelled())
			throw new CloudException("[ChunkedOutputStream.write] Path='" + backupFile.getFullPath() + "' interrupted");
	}

	public void write(int b) throws CloudException
	{
		// Goes through the array write, so single bytes fill the same chunk buffer.
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws CloudException
	{
		while (len > 0)
		{
			// Checked on every pass, so a failure in an earlier chunk stops the write before more
			// data is buffered.
			check();
			if (buffer == null)
				buffer = waitForBuffer();
			// Copies at most the room left in the chunk; for example, with chunkSize 100 and 70
			// bytes held, a 50-byte write copies 30, sends the chunk, then copies 20 into a new
			// buffer.
			int n = Math.min(len, chunkSize - bufferLength);
			System.arraycopy(b, off, buffer, bufferLength, n);
			bufferLength += n;
			off += n;
			len -= n;
			if (bufferLength == chunkSize)
				sendBuffer();
		}
	}

	private byte[] waitForBuffer() throws CloudException
	{
		// takeBuffer locks bufferLock again while this method holds it; Java monitors are
		// reentrant, so that does not block.
		synchronized (bufferLock)
		{
			byte[] b;
			while ((b = flushControl.takeBuffer()) == null)
			{
				// Stops waiting once the stream has failed, closed or been cancelled in the
				// meantime.
				check();
				try
				{
					// The wait is timed because releaseBuffer does not notify; the notifyAll a
					// task wrapper sends after each chunk wakes it sooner.
					bufferLock.wait(1000L);
				}
				catch (InterruptedException e)
				{
					throw new CloudException("[ChunkedOutputStream.write] Path='" + backupFile.getFullPath() + "' interrupted", e);
				}
			}
			return b;
		}
	}

	/** Hands the buffer to a flush task as the next chunk. */
	private void sendBuffer()
	{
		// With nothing buffered no chunk is sent, so flush and close never create an empty chunk.
		if (bufferLength == 0)
			return;
		// The key is resolved on the writing thread from the number of chunks recorded so far.
		final ChunkFlushTask task = new ChunkFlushTask(this, context.resolveKey(backupFile, chunks.size()), buffer, bufferLength);
		// The buffer now belongs to the task; clearing the reference keeps the writer from
		// touching it, and the next write takes a new buffer.
		buffer = null;
		bufferLength = 0;
		synchronized (bufferLock)
		{
			pending++;
		}
		// The finally clause makes every submitted task lower pending even when it throws;
		// otherwise waitForChunks would never return.
		executor.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				finally
				{
					// runPostTask runs before pending drops, so its work is done by the time
					// waitForChunks returns.
					task.runPostTask();
					synchronized (bufferLock)
					{
						pending--;
						// Wakes both waitForChunks and waitForBuffer, which wait on the same lock.
						bufferLock.notifyAll();
					}
				}
			}
		}, "Flush chunk of " + backupFile.getFullPath());
	}

	/** Waits until every chunk handed to a task is written (or has failed). */
	private void waitForChunks() throws CloudException
	{
		synchronized (bufferLock)
		{
			while (pending > 0)
			{
				try
				{
					bufferLock.wait(1000L);
				}
				catch (InterruptedException e)
				{
					// An interrupted wait cancels the remaining chunks before the error is thrown.
					flushControl.cancel();
					throw new CloudException("[ChunkedOutputStream.flush] Path='" + backupFile.getFullPath() + "' interrupted", e);
				}
			}
		}
		// Read only after every task has ended, so a failure in any chunk shows up here.
		if (error != null)
			throw error;
	}

	/** Sends what the buffer holds as a chunk and waits until all chunks are written. */
	public void flush() throws CloudException
	{
		check();
		sendBuffer();
		waitForChunks();
	}

	/**
	 * Sends the rest, waits for the chunks and gives their list to the backup file; throws the
	 * error of a chunk that could not be written to any destination of the pool.
	 */
	public void close() throws CloudException
	{
		// A second close does nothing, and after abort() close also returns at once, because abort
		// sets closed.
		if (closed)
			return;
		try
		{
			// After an error or a cancellation the partly filled buffer is not sent; chunks
			// already handed out are still waited for.
			if (error == null && !flushControl.isCancelled())
				sendBuffer();
			waitForChunks();
			// Reached only when every chunk was written; on failure the backup file keeps the
			// chunk list it had before.
			backupFile.setChunks(new ArrayList<ChunkInfo>(chunks));
		}
		finally
		{
			// Runs on success and failure alike, so the executor is shut down and the tasks' waits
			// end either way.
			closed = true;
			buffer = null;
			executor.shutdown(false);
			synchronized (this)
			{
				notifyAll(); // ends the back-off waits of the tasks
			}
		}
	}

	/** Stops the writing of the chunks; the stream ends without error. */
	public void abort()
	{
		// Unlike close, abort neither waits for chunks in flight nor gives the backup file a chunk
		// list.
		closed = true;
		flushControl.cancel();
		synchronized (this)
		{
			notifyAll();
		}
		executor.shutdown(false);
	}
}

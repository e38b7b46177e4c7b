package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudOfflineException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.io.DiskFullException;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.Task;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * <b>Tasks that handle the flushing of data from buffer to destination.</b>
 *
 * <p>
 * Refer to {@link ChunkedOutputStream} for details
 * </p>
 */
final class ChunkFlushTask implements Task
{
	private ChunkedOutputStream owner;
	private volatile Thread thread;
	private ChunkInfo chunk;
	private String remotePath;
	private byte[] data;
	private int length;

	/**
	 * Registers the chunk with the owner as soon as the task is created, with offset 0 and the
	 * buffer length; its destination id is set only when run() picks a destination.
	 */
	protected ChunkFlushTask(ChunkedOutputStream parent, String data_file_path, byte[] buffer_entry, int buffer_length)
	{
		this.owner = parent;
		this.thread = null;
		this.remotePath = data_file_path;
		this.data = buffer_entry;
		this.length = buffer_length;
		this.chunk = new ChunkInfo(0L, length);
		this.owner.chunks.add(chunk);
	}

	/**
	 * Has no effect until run() has recorded its thread, so a task cancelled before it starts is
	 * stopped only by the flushControl cancellation checks.
	 */
	public final void cancel()
	{
		if(thread != null)
		{
			thread.interrupt();
		}
	}

	public final void run()
	{
		// the backup fails only when all destinations in this pool have failed
		do
		{
			thread = Thread.currentThread(); // set the thread variable, in order to be able to cancel the task
			
			boolean needMarkCloud = false; // set to true if the cloud throws errors other than InterruptedException or disk full
			Throwable throwable = null; // the exception caught during retry
			final String dir = FileUtil.getParentPath(remotePath);
            
			// Read once per destination pass, so all ten retries below go to the same cloud
			// manager.
			final int currentCloudIndex = owner.currentIndex; 
			// Unpooled destinations record destination id 0.
			final long destId = owner.destPool.isUnpooled()?0:owner.destPool.getDestId(currentCloudIndex);
            this.chunk.setDestId(destId);
            
			final CloudManager cloudManager = owner.destPool.getCloudManager(currentCloudIndex);
			// start retry loop
			for(int retry = 0; retry < 10; retry++)
			{
				OutputStream oos = null;
				int offset = 0;           

				try
				{
					// pre-check for cancellation to avoid unnecessary retry
					if(owner.flushControl.isCancelled())
					{
						throw new InterruptedException();
					}
					
					if(retry != 0)
					{
						synchronized (owner)
						{
							// Waits 2^retry seconds, i.e. 2 s before retry 1 and up to 512 s
							// before retry 9, about 17 minutes in all. Waiting on owner lets a
							// notify end the wait early.
							owner.wait(1000l * (1 << retry)); // if it is first time, no sleep 	
						}
					}

					// Checked again because cancellation may have happened during the wait.
					if(owner.flushControl.isCancelled())
					{
						throw new InterruptedException(); // go to the catch statement for InterruptedException
					}

					cloudManager.mkdirs(dir); // create the necessary directory
					oos = cloudManager.getOutputStream(remotePath);
					try
					{
						while(offset < length)
						{
							// *** check interrupt before update ***
							if(owner.flushControl.isCancelled())
							{
								throw new InterruptedException(); // go to the catch statement for InterruptedException
							}
							
							// Writes in slices of at most 64 KiB so that cancellation is seen
							// between slices; 150000 bytes go as 65536, 65536 and 18928.
							int next_write_len = Math.min(65536, length - offset);
							oos.write(data, offset, next_write_len);
							offset += next_write_len;
						}
					}
					finally
					{
						// An exception from close replaces any write exception and is handled by
						// the catches below.
						oos.close();						
					}

					owner.flushFailed = false;
					return;
				}
				catch(DiskFullException dfe)
				{
					// No need to retry
					throwable = dfe;
					break;
				}
				catch(CloudOfflineException ite)
				{
					// No need to retry
					throwable = ite;
					break;
				}
				catch (InterruptedException ie)
				{
					// Leaves run() at once, without deleting the remote file or trying another
					// destination.
					if(owner.closed) // if this file is being closed by the caller, no exception should be thrown
					{
						return;
					}
					// Makes the code after the loop stop after the delete instead of moving to the
					// next destination, since owner.error already holds the failure.
					owner.flushFailed = true;
					String retryMsg = "[ChunkedOutputStream.FlushData.run] OutputStream for backup file, " + owner.backupFile.getFullPath() + ", has been interrupted";
					owner.error = new CloudException(retryMsg, ie);
					break;
				}
				catch(IOException ioe)
				{
					// If available disk space is less than the reserved size, report the cloud as out of space instead of retrying
					class FreeSpaceCheck
					{
						/**
						 * Disk space to be reserved during the check
						 */
						private long reserved;

						/**
						 * Actual free space in bytes of the destination
						 */
						private long free = Long.MAX_VALUE;

						/**
						 * Is the cloud out of space?
						 */
						private boolean outOfSpace = false;

						private CloudManager cM = null;

						public FreeSpaceCheck(long reserved, CloudManager cM)
						{
							this.reserved = reserved;
							this.cM = cM;
						}

						/**
						 * Waits 5 seconds once if getFreeSpace fails and then reports not out of
						 * space, leaving the retry loop to handle the failure.
						 */
						public boolean isOutOfSpace()
						{
							while(true)
							{
								try
								{
									this.free = this.cM.getFreeSpace();
									this.outOfSpace = (this.free < this.reserved);
									break;
								}
								catch(CloudException cdfe)
								{
									this.outOfSpace = false;
									synchronized (owner)
									{
										try
										{
											owner.wait(5 * 1000l); // 5 seconds
										}
										catch(InterruptedException ie)
										{
											Thread.currentThread().interrupt();
										}
									}
									
									break; // break and go to the outOfSpace returning point
								}
							}

							return this.outOfSpace;
						}
						
					}

					// Four times RESERVED_SPACE must remain free; reserved >> 20 below gives it in
					// whole MB.
					final long reserved = IConstant.RESERVED_SPACE << 2;
					FreeSpaceCheck check = new FreeSpaceCheck(reserved, cloudManager);
					if(check.isOutOfSpace()) // out of space
					{
						String name = cloudManager.getDescriptor().getCloudName();
						String errMsg = "[ChunkedOutputStream.FlushData.run] Less than " + (reserved >> 20) + "MB available";
						throwable = new CloudOfflineException(name, errMsg, ioe);
						break;
					}

					// Enough space is left, so the same destination is retried. If all retries
					// fail, the error becomes a CloudException rather than a
					// CloudOfflineException.
					needMarkCloud = true;
					throwable = ioe;
					continue; // retry the task again
				}
				catch (Throwable re) // Throwable implies catch RuntimeException
				{
					needMarkCloud = true;
					throwable = re;
					break;
				}
			}
			// end of retry loop
			// first thing, make sure the remote data file is removed before any retry
			try
			{
				// Removes any partly written file before another destination is tried; a failed
				// delete does not stop the failover.
				cloudManager.delete(remotePath);
			}
			catch(CloudException cdfe)
			{
				// ignore this error and retry again
			}

			// the failure has already been reported, end the thread right away
			if(owner.flushFailed)
			{
				return;
			}
			
			// retry using next destination
			int index = (currentCloudIndex + 1) % owner.destPool.getDestCount();
			
			if(index == owner.originalIndex)
			{
				// all destinations in this pool have been tried
				owner.flushFailed = true;
				String exceptionMessage = "[ChunkedOutputStream.FlushData.run] ";
				exceptionMessage += ((owner.destPool.getDestCount() > 1) ?
						" Failed to flush buffer ({0}) to all destination(s) in this pool. Error=''{1}''" :
						" Failed to flush buffer ({0}) to this destination. Error=''{1}''");
				
				String msg = MessageFormat.format(exceptionMessage, new Object[] {owner.backupFile.getFullPath(), throwable.toString()});
				// Only the failure on the last destination tried decides the error type, because
				// needMarkCloud starts false on each pass.
				if(needMarkCloud)
				{
					owner.error = new CloudException(msg, throwable);
				}
				else
				{
					owner.error = new CloudOfflineException(CloudType.Pooled.name(), msg, throwable);
				}
				return;
			}

			// set just before using the next destination
			owner.currentIndex = index;
			// Later tasks start from this destination, since currentIndex is shared through the
			// owner.
			owner.flushControl.setCurrentIndex(owner.currentIndex);
		}
		while(true); // until all the trials for the next destinations are tried
	} // end of run

	// release the chunk buffer and wake up the threads waiting for a buffer
	public final void runPostTask()
	{
		// Waiters on bufferLock are always woken, even when the release fails. An error recorded
		// earlier is never overwritten.
		try
		{
			owner.flushControl.releaseBuffer(data);
		}
		catch(ChunkBufferException cbe)
		{
			if(owner.error == null)
			{
				String msg = MessageFormat.format("[ChunkedOutputStream.FlushData.runPostTask]  Failed to release chunk buffer ({0})", owner.backupFile.getFullPath());
				owner.error = new CloudException(msg, cbe);
			}
			return;
		}
		finally
		{
			synchronized (owner.bufferLock)
			{
				owner.bufferLock.notifyAll();
			}
		}
	}
}

package com.alrero.backupcmd;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Opens the file in "rw" mode, which creates it if it is missing. It holds an exclusive lock on
 * the whole file from construction; lock() blocks until the lock is free.
 */
final class LockedRandomAccessFile extends RandomAccessFile
{
	/**
	 * The field initialiser runs after super(file, "rw"), so the channel is already open here.
	 */
	private FileLock lock = this.getChannel().lock();

	public LockedRandomAccessFile(File file) throws IOException
	{
		super(file, "rw");
	}

	/**
	 * This method releases the acquired lock. Remember to release the lock in finally block.
	 */
	public final void unlock()
	{
		if(this.lock != null)
		{
			try
			{
				this.lock.release();
			}
			catch (Throwable t)
			{
			}
		}
	}

}

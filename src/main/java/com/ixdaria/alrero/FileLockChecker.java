/*
 * Probes an existing lock file by trying an exclusive lock, retrying every 100 ms until the
 * timeout passes.
 */
package com.ixdaria.alrero;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Tells whether another process (or another part of this one) holds the lock on a lock file: the
 * lock is tried for up to the given time and released again at once.
 */
public class FileLockChecker
{
	private final File lockFile;
	private final long timeout;

	public FileLockChecker(File lockFile, long timeoutMillis)
	{
		this.lockFile = lockFile;
		this.timeout = timeoutMillis;
	}

	/**
	 * @return false when the lock file does not exist or could be locked within the time
	 */
	public boolean isLocked()
	{
		if (lockFile == null || !lockFile.exists())
		{
			return false;
		}
		// A negative timeout counts as zero; the do-while still makes one attempt, then sleeps
		// once before giving up. With 1000 ms, about ten attempts are made.
		long end = System.currentTimeMillis() + Math.max(0, timeout);
		do
		{
			try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw"); FileChannel ch = raf.getChannel())
			{
				FileLock lock = ch.tryLock();
				if (lock != null)
				{
					lock.release();
					return false;
				}
			}
			catch (OverlappingFileLockException e)
			{
				// held inside this process
			}
			catch (Exception e)
			{
				// Any other failure, such as the file not opening, is reported as locked.
				return true;
			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				// The interrupt flag is restored and the file is reported as locked.
				Thread.currentThread().interrupt();
				return true;
			}
		}
		while (System.currentTimeMillis() < end);
		return true;
	}
}

/*
 * Lets several readers share one file by reading at explicit positions under a single lock.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.io.RandomAccessIO;

import java.io.File;
import java.io.IOException;

/**
 * A random access file that streams (BrafInputStream) read at their own positions: each read
 * seeks and reads under the file's lock, and streamOpen tells whether such a stream is open.
 */
public class BackupRandomAccessFile extends RandomAccessIO
{
	/**
	 * Volatile so that a change made by one thread is seen by others; this class never sets it.
	 */
	volatile boolean streamOpen;

	public BackupRandomAccessFile(File file, String mode) throws IOException
	{
		super(file, mode);
	}

	/** Reads up to length bytes at position into b; -1 at the end of the file. */
	public synchronized int readAt(long position, byte[] b, int offset, int length) throws IOException
	{
		// Seek and read must run under one lock; otherwise another reader's seek could move the
		// position between them.
		seek(position);
		return read(b, offset, length);
	}
}

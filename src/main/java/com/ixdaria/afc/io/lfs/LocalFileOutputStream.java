package com.ixdaria.afc.io.lfs;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.obc.core.DebugLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Implement the <b>IoStream</b> interface to extend from class <b>OutputStream</b>.
 *
 */
public final class LocalFileOutputStream extends java.io.OutputStream implements IoStream
{
	private OutputStream out = null;
	private OutputStream secondaryOut = null;
  private boolean closed = false;
	private LoggedFileSystem fileSystem;
	private String path;
	private boolean logEnabled = true;
	private static final boolean debug = DebugLog.debugEnabled;

	/**
	 * Initialise the file output stream.
	 * @param fileSystemX
	 * 				LoggedFileSystem instance of file system logging.
	 * @param fileNameX
	 * 				name of file of char sequence.
	 * @param appendX
	 * 				if set with true that have existing file to be opened for appending write, if else true, for overwriting existing file.
	 * @param redirectX
	 * 				not used.
	 * @param logEnabledX
	 * 				if it support logging .
	 * @throws FileNotFoundException
	 * 				if invalid file stream.
	 */
	LocalFileOutputStream(LoggedFileSystem fileSystemX, String fileNameX, boolean appendX, OutputStream redirectX,
                        boolean logEnabledX) throws FileNotFoundException
	{
		if (debug)
	  {
			DebugLog.logDebugToFile(LogHelper.getTimestamp() + Thread.currentThread().getName()+ " Opening file " + fileNameX);
	  }

		this.fileSystem = fileSystemX;
		this.path = fileNameX;

		// secondaryOut is always null from this constructor, and redirectX is ignored, so flush
		// reaches only out.
		this.secondaryOut = null;
		// Writes go through a 32768-byte buffer and reach the file only on flush or close.
		this.out = new BufferedOutputStream(new FileOutputStream(fileNameX, appendX), 32768);

		this.logEnabled = logEnabledX;
	}

	/**
	 * Write to stream of buffer byte data .
	 * @param b
	 * 				stream of buffer byte for writing.
	 * @throws IOException
	 * 				if invalid stream.
	 */
	public final void write(int b) throws IOException
	{
    byte[] data = new byte[1];
    data[0] = (byte)b;

		this.write(data, 0, data.length);
	}

  public final void write(byte[] b) throws IOException
	{
    this.write(b, 0, b.length);
  }

	/**
	 * Write data from stream of buffer byte of destination byte table into file stream.
	 * Write to output stream of file and the redo if log is turn on for LoggedFileSystem.
	 * @param b
	 * 				table of byte for destination write of input data.
	 * @param offset
	 * 				buffer starting point of writing.
	 * @param length
	 * 				number of bytes need to write. 
	 * @throws IOException
	 * 				if invalid stream.
	 */
	public final void write(byte[] b, int offset, int length) throws IOException
	{
		if(this.out != null)
		{
			this.out.write(b, offset, length);
			// A write is logged only when the file system is logging and this stream was opened
			// with logging on.
			if(this.fileSystem.isLogging())
			{
				if(this.logEnabled)
				{
					// logWrite gets its own array of exactly length bytes starting at offset 0,
					// not the caller's buffer.
					byte[] c = new byte[length];
					System.arraycopy(b, offset, c, 0, length);
					this.fileSystem.logWrite(this.path, c, 0, length);
				}
			}
		}
	}

	public final void flush() throws IOException
	{
		if(this.out != null)
		{
			this.out.flush();
		}
		if(this.secondaryOut != null)
		{
			this.secondaryOut.flush();
		}
	}

	/**
	 * Close the file stream and log the close to the LoggedFileSystem.
	 * @throws IOException
	 * 				if invalid stream.
	 */
	public final synchronized void close() throws IOException
	{
		if (debug)
	  {
			DebugLog.logDebugToFile(LogHelper.getTimestamp() + Thread.currentThread().getName()+ " Closing file " + path);
	  }

		// The debug line is printed even on a repeated close, but the close itself runs once.
		if(this.closed)
		{
			return;
		}

		// l1 starts as the current time. When logging is on, it is replaced by the file's
		// last-modified time, read only after out is closed so the final buffered bytes are
		// already on disk.
		long l1 = System.currentTimeMillis();
		try
		{

			if(this.out != null)
			{
				this.out.close();
			}
			if(this.fileSystem.isLogging())
			{
				if(this.logEnabled)
				{
					l1 = new File(path).lastModified();
					Date d = new Date(l1);
					if (debug)
					{
						System.out.println("Setting last modified time of file " + this.path + " to " + d);
					}
				}
			}
		}
		finally
		{
			// This runs even if closing out throws, so fileSystem always hears of the close once
			// and the stream is marked closed. logEnabled is passed along rather than used to skip
			// the call.
			this.fileSystem.logClose(path, l1, (byte)0, 0, this.logEnabled,  "closing file: " + this.path);
			this.closed = true;
		}
	}

}

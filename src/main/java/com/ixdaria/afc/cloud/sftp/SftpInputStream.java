/*
 * Wraps the input stream of one SFTP download so that the pooled channel it came from goes back to
 * SftpManager when the stream is closed. Reads, skips, mark and reset pass straight to the inner
 * stream. An IOException from any of them is logged, rethrown and sets a failed flag. close() then
 * hands the channel to releaseChannel for reuse, or to discardChannel if anything failed.
 */
package com.ixdaria.afc.cloud.sftp;

import com.jcraft.jsch.ChannelSftp;

import java.io.IOException;
import java.io.InputStream;

final class SftpInputStream
	extends InputStream
{
	private SftpManager manager;
	private ChannelSftp channel;
	private InputStream stream;
	private String path;
	/**
	 * Set by the first failed read, skip, reset or close. close() uses it to decide whether the
	 * channel is pooled again or disconnected.
	 */
	private boolean failed;
	private volatile boolean closed;
	private ChannelSftp openedChannel;
	private InputStream openedStream;
	private String openedPath;

	SftpInputStream(SftpManager manager, ChannelSftp channel, InputStream stream, String path)
	{
		super();
		this.manager = manager;
		openedChannel = channel;
		openedStream = stream;
		openedPath = path;

		this.channel = openedChannel;
		this.stream = openedStream;
		this.path = openedPath;
		failed = false;
		closed = false;
	}

	@Override
	public final int available()
		throws IOException
	{
		return stream.available();
	}

	@Override
	public final void close()
		throws IOException
	{
		// Locks on the manager, which is the same monitor its synchronized methods use. Removing
		// the channel from activeChannels and returning it to the idle list therefore cannot
		// interleave with another borrow or with shutdown's checks.
		synchronized(manager)
		{
			// A second close() stops here, so the channel is never released or discarded twice.
			if(closed)
			{
				return;
			}
			try
			{
				manager.activeChannels.remove(channel);
				stream.close();
			}
			catch(IOException ioex)
			{
				failed = true;
				SftpManager.logError("SFtpManager.getInputStream", "close", ioex, "Path: " + path);
				throw ioex;
			}
			finally
			{
				// a channel that failed is discarded instead of being reused
				closed = true;
				// This runs even when stream.close() throws. The channel, already taken out of
				// activeChannels, always ends up either pooled or disconnected.
				if(!failed)
				{
					manager.releaseChannel(channel);
				}
				else
				{
					SftpManager.logDebug("SFtpManager.getInputStream", "Discarding channel...");
					manager.discardChannel(channel);
				}
			}
		}
	}

	@Override
	public final void mark(int readlimit)
	{
		stream.mark(readlimit);
	}

	@Override
	public final boolean markSupported()
	{
		return stream.markSupported();
	}

	@Override
	public final int read()
		throws IOException
	{
		try
		{
			return stream.read();
		}
		catch(IOException ioex)
		{
			// After a failed read, close() disconnects this channel rather than reusing it.
			failed = true;
			SftpManager.logError("SFtpManager.getInputStream", "read", ioex, "Path: " + path);
			throw ioex;
		}
	}

	@Override
	public final int read(byte[] buffer)
		throws IOException
	{
		try
		{

			return stream.read(buffer);
		}
		catch(IOException ioex)
		{
			failed = true;
			SftpManager.logError("SFtpManager.getInputStream", "read", ioex, "Path: " + path);
			throw ioex;
		}
	}

	@Override
	public final int read(byte[] buffer, int offset, int length)
		throws IOException
	{
		try
		{
			return stream.read(buffer, offset, length);
		}
		catch(IOException ioex)
		{
			failed = true;
			SftpManager.logError("SFtpManager.getInputStream", "read", ioex, "Path: " + path);
			throw ioex;
		}
	}

	@Override
	public final void reset()
		throws IOException
	{
		try
		{
			stream.reset();
		}
		catch(IOException ioex)
		{
			failed = true;
			SftpManager.logError("SFtpManager.getInputStream", "reset", ioex, "Path: " + path);
			throw ioex;
		}
	}

	@Override
	public final long skip(long n)
		throws IOException
	{
		try
		{
			return stream.skip(n);
		}
		catch(IOException ioex)
		{
			failed = true;
			SftpManager.logError("SFtpManager.getInputStream", "skip", ioex, "Path: " + path);
			throw ioex;
		}
	}
}

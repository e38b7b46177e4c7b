/*
 * Wraps the output stream of one SFTP upload and ties the pooled channel it writes through to the
 * stream's lifetime. Every write ends in write(byte[], int, int). An IOException from writing,
 * flushing or closing sets a failed flag and is rethrown as CloudException2, carrying the cloud
 * name from the manager's access info. close() removes the channel from the manager's active list
 * and releases it for reuse, or discards it if anything failed.
 */
package com.ixdaria.afc.cloud.sftp;

import com.ixdaria.afc.cloud.CloudException2;
import com.jcraft.jsch.ChannelSftp;

import java.io.IOException;
import java.io.OutputStream;

final class SftpOutputStream
	extends OutputStream
{
	private OutputStream stream;
	private String path;
	private ChannelSftp channel;
	private volatile boolean closed = false;
	/**
	 * Once set, flush() does nothing and close() disconnects the channel instead of pooling it.
	 */
	private volatile boolean failed = false;

	private SftpManager manager;

	SftpOutputStream(SftpManager manager,
		OutputStream os, String path, ChannelSftp channel)
	{
		super();
		this.manager = manager;
		stream = os;
		this.path = path;
		this.channel = channel;
	}


	@Override
	public final void flush()
		throws CloudException2
	{
		// After a failed write or flush, flush() returns without touching the broken stream.
		if(failed)
		{
			return;
		}

		try
		{
			stream.flush();
		}
		catch(IOException e)
		{
			failed = true;
			SftpManager.logError("SFtpManager.getOutputStream.$1", "flush", e, path);

			final String message = "[SFtpManager.getOutputStream.$1.flush()] Failed to flush '" + path + "'";
			final String cloudName = manager.getAccessInfo().getCloudName();
			throw new CloudException2(cloudName, message, e);
		}
	}

	@Override
	public final void write(byte[] inputBuffer) throws CloudException2
	{
		// A null array is ignored rather than rejected.
		if (inputBuffer == null)
		{
			return;
		}
		write(inputBuffer, 0, inputBuffer.length);
	}

	@Override
	public final void write(int b)
		throws CloudException2
	{
		// Goes through the array method, so failure handling stays in one place.
		byte buffer[] = new byte[1];
		buffer[0] = (byte)b;
		write(buffer, 0, buffer.length);
	}

	@Override
	public final void write(byte[] buffer, int offset, int length)
		throws CloudException2
	{
		try
		{
			stream.write(buffer, offset, length);
		}
		catch(IOException e)
		{
			failed = true;
			SftpManager.logError("SFtpManager.getOutputStream.$1", "write", e, path);
			final String message = "[SFtpManager.getOutputStream.$1.write()] Failed to write to '" + path + "'";
			final String cloudName = manager.getAccessInfo().getCloudName();
			throw new CloudException2(cloudName, message, e);
		}
	}

	@Override
	public final void close()
		throws CloudException2
	{
		// Synchronizes on the manager so that the channel lists change under the same lock as its
		// pool methods. A repeated close() returns at once, and the finally releases or discards
		// the channel even when closing throws.
		synchronized(manager)
		{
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
				SftpManager.logError("SFtpManager.getOutputStream.$1", "close", ioex, path);
				final String message = "[SFtpManager.getOutputStream.$1.close()] Failed to close '" + path + "'";
				final String cloudName = manager.getAccessInfo().getCloudName();
				throw new CloudException2(cloudName, message, ioex);
			}
			finally
			{
				// a channel that failed is discarded instead of being reused
				closed = true;
				if(!failed)
				{
					manager.releaseChannel(channel);
				}
				else
				{
					SftpManager.logDebug("SFtpManager.getOutputStream.$1", "Discarding channel...");
					manager.discardChannel(channel);
				}
			}
		}
	}
}

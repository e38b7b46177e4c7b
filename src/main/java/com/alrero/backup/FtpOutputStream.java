/*
 * Wraps the data stream of an upload. close ends the transfer once, throws with the server's reply
 * text when the transfer was not completed, and always returns the client to the manager.
 */
package com.alrero.backup;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The data stream of one FTP upload (STOR/APPE). Closing it ends the transfer, checks the
 * server's reply and gives the client back to the manager's pool.
 */
final class FtpOutputStream extends FilterOutputStream
{
	private final FtpManager manager;

	private final FTPClient ftp;

	private boolean closed = false;

	FtpOutputStream(FtpManager manager, FTPClient ftp, OutputStream out)
	{
		super(out);
		this.manager = manager;
		this.ftp = ftp;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// Writes the whole slice in one call; FilterOutputStream's own version would pass it on
		// one byte at a time.
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException
	{
		if (closed) {
			return;
		}
		closed = true;
		try {
			out.close();
			// The reply is read only after out is closed, because the server answers once the data
			// connection ends.
			if (!ftp.completePendingCommand()) {
				throw new IOException("[FtpOutputStream.close] Transfer failed: " + ftp.getReplyString());
			}
		} finally {
			// This runs in finally, so a failed close still gives the client back.
			manager.releaseFtp(ftp);
		}
	}
}

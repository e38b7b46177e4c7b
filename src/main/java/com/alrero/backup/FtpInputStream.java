/*
 * Wraps the data stream of a download so that closing it, once only, closes the data connection,
 * reads the server's end-of-transfer reply and returns the FTPClient to the manager. The client
 * goes back even when either of the first two steps throws.
 */
package com.alrero.backup;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The data stream of one FTP download (RETR). Closing it ends the transfer on the control
 * connection and gives the client back to the manager's pool.
 */
final class FtpInputStream extends FilterInputStream
{
	private final FtpManager manager;

	private final FTPClient ftp;

	private boolean closed = false;

	FtpInputStream(FtpManager manager, FTPClient ftp, InputStream in)
	{
		super(in);
		this.manager = manager;
		this.ftp = ftp;
	}

	@Override
	public void close() throws IOException
	{
		// A second close returns here, so the client is never released twice.
		if (closed) {
			return;
		}
		closed = true;
		// The reply is read only after the data stream is closed, because the server answers once
		// the data connection ends.
		try {
			super.close();
			ftp.completePendingCommand();
		} finally {
			manager.releaseFtp(ftp);
		}
	}
}

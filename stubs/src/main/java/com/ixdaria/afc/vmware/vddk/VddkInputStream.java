package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.io.RandomAccessInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the VDDK reader of a virtual disk of a VM (native library): reads the disk's flat
 * image in the session's datastore (see VddkSession).
 */
public class VddkInputStream extends InputStream implements RandomAccessInput
{
	private final String url;
	private RandomAccessFile disk;

	public VddkInputStream(VddkSession session, String path, String extName, long fileSize, VddkRequester requester) throws VddkException
	{
		url = session.getDiskFile(path, extName).getPath();
		try
		{
			disk = new RandomAccessFile(url, "r");
		}
		catch (IOException e)
		{
			throw new VddkException("Cannot open disk \"" + url + "\": " + e.getMessage(), e);
		}
	}

	public void seek(long position) throws IOException
	{
		disk.seek(position);
	}

	public int read() throws IOException
	{
		return disk.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return disk.read(b, off, len);
	}

	public long length() throws IOException
	{
		return disk.length();
	}

	public void close() throws IOException
	{
		if (disk != null) disk.close();
		disk = null;
	}

	/** The disk this stream reads. */
	public String getUrl()
	{
		return url;
	}

	public boolean isClosed()
	{
		return disk == null;
	}
}

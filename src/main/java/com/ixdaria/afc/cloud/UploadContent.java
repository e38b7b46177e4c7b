/*
 * Holds upload data either as a caller's stream with its stated length or as a file whose length
 * is read once at construction.
 */
package com.ixdaria.afc.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What one upload sends: bytes held in a stream of known length, or a (spooled) file.
 */
public class UploadContent
{
	private final InputStream in;
	private final File file;
	private final CloudSettings settings;
	private final long length;

	public UploadContent(InputStream in, CloudSettings settings, long length)
	{
		this.in = in;
		this.file = null;
		this.settings = settings;
		this.length = length;
	}

	public UploadContent(File file, CloudSettings settings)
	{
		this.in = null;
		this.file = file;
		this.settings = settings;
		// A missing file gives length 0, and a file changed after this point keeps the old length.
		this.length = file.length();
	}

	/**
	 * For a file, a new stream on each call, so a failed upload can be sent again.
	 */
	public InputStream getInputStream() throws IOException
	{
		// The stream form returns the same object each time, so it cannot be read again; the
		// caller closes each file stream it gets.
		return file != null ? new FileInputStream(file) : in;
	}

	public long getLength()
	{
		return length;
	}

	public final CloudSettings getSettings()
	{
		return settings;
	}
}

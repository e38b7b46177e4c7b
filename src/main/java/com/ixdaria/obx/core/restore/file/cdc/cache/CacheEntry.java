/*
 * Serves one source either from a finished cache file or through a stream that copies what it
 * reads into a ".part" file. Closing that stream renames the part file into place only when the
 * source was read to its end. Otherwise the part file is deleted, so a source that was only partly
 * read never becomes a cached copy.
 */
package com.ixdaria.obx.core.restore.file.cdc.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The cached copy of one source. Once a source was read to its end, later reads come from the copy;
 * until then the source is read and copied as it goes.
 */
public class CacheEntry
{
	private final File file;

	CacheEntry(File file)
	{
		this.file = file;
	}

	/** The data of the source: from the copy when there is one, else from the source (copied while read). */
	public synchronized InputStream open(InputStream source) throws IOException
	{
		if (file.isFile())
		{
			// With a finished copy present the source is not needed, so it is closed at once.
			source.close();
			return new FileInputStream(file);
		}

		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();

		// The data goes to a separate part file, so the finished name only ever appears through
		// the rename.
		final File part = new File(file.getPath() + ".part");
		final OutputStream copy = new FileOutputStream(part);

		return new FilterInputStream(source)
		{
			private boolean ended = false;

			@Override
			public int read() throws IOException
			{
				// Single-byte reads go through the array read so that they are copied too.
				byte[] b = new byte[1];
				int n = read(b, 0, 1);
				// Masking gives 0 to 255, leaving -1 to mean end of stream.
				return n < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				int n = super.read(b, off, len);
				if (n > 0)
					copy.write(b, off, n);
				else if (n < 0)
					ended = true;
				return n;
			}

			@Override
			public void close() throws IOException
			{
				try
				{
					super.close();
				}
				finally
				{
					copy.close();
					// If the rename fails, the part file is deleted as well and no copy remains;
					// the next open copies the source again.
					if (!ended || !part.renameTo(file))
						part.delete();
				}
			}
		};
	}
}

/*
 * Gzips a file next to itself and then deletes the original.
 */
package com.ixdaria.alrero;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses archived log files.
 */
public final class LogArchiver
{
	public static final String EXTENSION = ".gz";

	private LogArchiver()
	{
	}

	/**
	 * Replaces the file by its gzip-compressed copy (same name plus ".gz").
	 *
	 * @return the compressed file
	 * @throws IOException when the file cannot be read, the copy not written, or the original not
	 *         deleted (a partial copy is removed)
	 */
	public static File compress(File file) throws IOException
	{
		File gz = new File(file.getPath() + EXTENSION);
		// The try-with-resources closes both streams before the original is deleted; closing the
		// GZIPOutputStream writes the gzip trailer.
		try (InputStream in = new FileInputStream(file); OutputStream out = new GZIPOutputStream(new FileOutputStream(gz)))
		{
			in.transferTo(out);
		}
		catch (IOException e)
		{
			// Removes a partial .gz so that a failed run leaves only the original.
			gz.delete();
			throw e;
		}
		// If this delete fails, the finished .gz is left on disk next to the original and an
		// exception is thrown.
		if (!file.delete())
		{
			throw new IOException("Failed to delete " + file.getAbsolutePath() + " after compressing it.");
		}
		return gz;
	}
}

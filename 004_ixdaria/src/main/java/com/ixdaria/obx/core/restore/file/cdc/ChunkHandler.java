package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obx.core.restore.file.cdc.output.OutputWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Restores the files kept in chunks of their own. A file whose output cannot take chunk writes
 * goes to the file handler (restored whole, in order); the others have their chunks written into
 * their output from where an earlier pass ended.
 */
class ChunkHandler
{
	final RestoreFileSet fileSet;

	ChunkHandler(RestoreFileSet fileSet)
	{
		this.fileSet = fileSet;
	}

	void restore(RestoreFile file) throws Exception
	{
		if (fileSet.needsRestore(file))
		{
			fileSet.fileHandler.restore(file);
			return;
		}

		write(fileSet, file, fileSet.createSourceReader(file));
	}

	/**
	 * Writes the data of in into the file's output: the bytes before the output's position (written
	 * by an earlier pass) are read over. The bytes read and written, or the failure, are recorded
	 * when the output is closed.
	 */
	static void write(RestoreFileSet fileSet, RestoreFile file, InputStream in) throws IOException
	{
		OutputWriter out;

		try
		{
			out = fileSet.openStream(file);
		}
		catch (RuntimeException e)
		{
			in.close();
			throw e;
		}

		if (out == null)
		{
			in.close();
			return;
		}

		int read = 0;
		int written = 0;
		Throwable failure = null;

		try
		{
			byte[] buffer = new byte[65536];

			for (long skip = out.getPosition(); skip > 0; )
			{
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, skip));
				if (n < 0)
					throw new IOException("[ChunkHandler] Source of '" + file.getCanonicalPath() + "' ends before " + out.getPosition());
				skip -= n;
				read += n;
			}

			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
				read += n;
				written += n;
			}
		}
		catch (Throwable t)
		{
			failure = t;
			fileSet.logError(t);
		}
		finally
		{
			in.close();
		}

		fileSet.closeStream(file, read, written, out, failure);
	}
}

/*
 * Writes restore data into file outputs in passes. restore either hands a file to the whole-file
 * handler or opens a source reader and calls write; BakHandler calls write directly. Each pass
 * opens the output, skips the source bytes already on disk, copies up to about 2 GiB, and reports
 * its counts through closeStream.
 */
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
		// Files that needsRestore selects go whole through the file handler instead of being
		// written chunk by chunk here.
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
	 * when the output is closed. closeStream counts a pass's bytes as int, so a file of 2 GiB or more
	 * is written in several passes, each going on where the last ended.
	 */
	static void write(RestoreFileSet fileSet, RestoreFile file, InputStream in) throws IOException
	{
		// Source bytes taken over all passes, so that a later pass skips only the part of the
		// output beyond them.
		long consumed = 0L;
		boolean more = true;

		try
		{
			while (more)
			{
				OutputWriter out = fileSet.openStream(file);

				// No output means nothing to write; the finally block still closes the source.
				if (out == null)
					return;

				int read = 0;
				int written = 0;
				Throwable failure = null;

				try
				{
					byte[] buffer = new byte[65536];

					// For example, an output position of 1000 with 0 consumed skips 1000 source
					// bytes, in reads of at most 65536.
					for (long skip = out.getPosition() - consumed; skip > 0; )
					{
						int n = in.read(buffer, 0, (int) Math.min(buffer.length, skip));
						if (n < 0)
							throw new IOException("[ChunkHandler] Source of '" + file.getCanonicalPath() + "' ends before " + out.getPosition());
						skip -= n;
						consumed += n;
					}

					int n = 0;

					// Stops before written could overflow: a full buffer is read only while
					// written is at most 2147483647 - 65536.
					while (written <= Integer.MAX_VALUE - buffer.length && (n = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, n);
						read += n;
						written += n;
					}

					// Another pass runs only when the loop stopped at the size cap (the last read
					// still gave data) and the output is still short of the expected size. End of
					// source leaves n at -1 or 0.
					more = n > 0 && out.getPosition() < fileSet.getExpectedSize(file);
				}
				catch (Throwable t)
				{
					// A failure ends the passes; it is logged and still passed to closeStream
					// along with the counts so far.
					failure = t;
					more = false;
					fileSet.logError(t);
				}

				// Bytes copied in this pass join those skipped, so the next pass's skip starts
				// from here.
				consumed += read;
				fileSet.closeStream(file, read, written, out, failure);
			}
		}
		finally
		{
			// The source is closed whatever the outcome, including the early return when no output
			// is opened.
			in.close();
		}
	}
}

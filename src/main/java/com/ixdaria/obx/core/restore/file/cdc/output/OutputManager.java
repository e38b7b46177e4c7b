/*
 * Hands out one output writer per restored file, keyed by backup job and path, and counts how many
 * passes hold each writer. open() creates the writer on first use, gives it a partial file if it
 * writes through one, then closes idle writers in least-recently-used order until the kept count
 * is back within maxOpen. release() lowers a writer's count, complete() finishes and drops the
 * writer, and closeAll() closes everything. All public methods synchronize on the manager, so the
 * map and the counts always change together.
 */
package com.ixdaria.obx.core.restore.file.cdc.output;

import com.ixdaria.afc.bfs.RestoreFile;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the outputs of the files being restored, one per file (path and backup job), from their
 * first open until they are complete. A pass opens a file's output and releases it when done; of
 * the outputs no pass uses, the least recently used are closed when more than the maximum are
 * open (they open again at their next write).
 */
public abstract class OutputManager
{
	private final int maxOpen;
	/**
	 * Access-ordered map (the true flag): each get or put moves the entry to the end, so iteration
	 * runs from the least recently used output.
	 */
	private final LinkedHashMap<String, OutputWriter> outputs = new LinkedHashMap<String, OutputWriter>(16, 0.75f, true);
	/**
	 * Number of passes holding each writer; a writer with no entry here is idle and closeIdle()
	 * may close it.
	 */
	private final Map<OutputWriter, Integer> users = new java.util.HashMap<OutputWriter, Integer>();

	protected OutputManager(int maxOpen)
	{
		this.maxOpen = maxOpen;
	}

	/** A new output of the file (null: the file is not restored). */
	protected abstract OutputWriter createOutput(RestoreFile file);

	/** A new partial file for an output that writes through one. */
	protected abstract File allocatePartialFile(PartialOutputWriter writer);

	private static String key(String path, String backupJob)
	{
		// Job first, then path, joined by a bar: job "j1" and path "/a/b" give "j1|/a/b".
		return backupJob + "|" + path;
	}

	/** The output of the file, created at its first open (going on in the request's partial file, if any). */
	public synchronized OutputWriter open(String path, String backupJob, OutputRequest request) throws IOException
	{
		OutputWriter writer = outputs.get(key(path, backupJob));

		if (writer == null)
		{
			writer = createOutput(request.getFile());

			// When the file is not restored, no writer is kept or counted.
			if (writer == null)
				return null;

			if (writer instanceof PartialOutputWriter)
			{
				PartialOutputWriter partial = (PartialOutputWriter) writer;
				// A partial file left by an earlier pass is reused so writing can go on in it;
				// otherwise a new one is allocated.
				partial.setPartialFile(request.getPartialFile() != null ? request.getPartialFile() : allocatePartialFile(partial));
			}

			outputs.put(key(path, backupJob), writer);
			// Runs after the put, so the new writer counts toward the limit. It is not yet in
			// users, but it comes last in iteration, so it is closed only if every older output is
			// in use; it then reopens at its first write.
			closeIdle();
		}

		Integer n = users.get(writer);
		// The first holder stores 1, and each further holder adds one.
		users.put(writer, n == null ? 1 : n + 1);
		return writer;
	}

	private void closeIdle() throws IOException
	{
		int open = outputs.size();

		// Example: maxOpen 2, A idle, B in use and C just added gives open 3, so A is closed and
		// the loop stops at 2. Closed writers stay in the map, so the count is of kept outputs,
		// and closing one closed earlier has no effect.
		for (Iterator<OutputWriter> it = outputs.values().iterator(); it.hasNext() && open > maxOpen; )
		{
			OutputWriter w = it.next();

			if (!users.containsKey(w))
			{
				w.close();
				open--;
			}
		}
	}

	/** A pass is done with the output. */
	public synchronized void release(OutputWriter writer)
	{
		Integer n = users.get(writer);

		// Dropping the entry at the last release marks the writer idle; a release for a writer
		// with no entry changes nothing.
		if (n == null || n <= 1)
			users.remove(writer);
		else
			users.put(writer, n - 1);
	}

	/** The file's data is all written: its output is finished and no longer kept. */
	public synchronized void complete(String path, String backupJob) throws IOException
	{
		OutputWriter writer = outputs.remove(key(path, backupJob));

		if (writer != null)
		{
			// The pass count goes with the writer before finish() closes its output.
			users.remove(writer);
			writer.finish();
		}
	}

	/** Closes every output kept (their files stay as they are). */
	public synchronized void closeAll() throws IOException
	{
		IOException failure = null;

		for (OutputWriter w : outputs.values())
		{
			try
			{
				w.close();
			}
			catch (IOException e)
			{
				// Only the last failure is kept, and the loop goes on so that every output still
				// gets its close.
				failure = e;
			}
		}

		// The maps are cleared even when a close failed.
		outputs.clear();
		users.clear();

		if (failure != null)
			throw failure;
	}
}

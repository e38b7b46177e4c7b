/*
 * Each part runs on its own thread, and the static map works as a turnstile. A part waits until
 * the map shows the previous part appended; a stream with no entry counts as part 0 done. It then
 * appends its part on the host and deletes the part file. Whether it succeeds or fails, it records
 * its part and wakes every waiter, so part 2 of a stream unblocks once part 1 finishes. Only the
 * first error is stored on the stream.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudStreamException;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Appends one uploaded part file of an ScpOutputStream to the entry and removes the part, on the
 * host. Parts are appended in their order: each waits until the part before it is in.
 */
final class ScpAppender implements Runnable
{
	/** The last part appended, per stream. */
	private static final Map<ScpOutputStream, Integer> appended = new WeakHashMap<ScpOutputStream, Integer>();

	private final ScpManager manager;
	private final ScpOutputStream stream;
	private final String path;
	private final String name;
	private final int part;

	ScpAppender(ScpManager manager, ScpOutputStream stream, String path, String name, int part)
	{
		this.manager = manager;
		this.stream = stream;
		this.path = path;
		this.name = name;
		this.part = part;
	}

	public void run()
	{
		try {
			synchronized (appended) {
				// Waiting also ends once the stream holds an error, so a failed earlier part does
				// not hang the parts after it; those parts then skip their append.
				while (appended.getOrDefault(stream, 0) != part - 1 && stream.m_Error == null)
					appended.wait();
			}
			if (stream.m_Error == null) {
				String dir = path.endsWith("/") ? path : path + "/";
				String partFile = ScpManager.escapePath(dir + ScpManager.buildRemoteArg(manager, name, part));
				// The && removes the part file only after the append succeeded; a non-zero exit
				// makes exec throw a CloudException.
				manager.exec("cat " + partFile + " >> " + ScpManager.escapePath(dir + name) + " && rm -f " + partFile);
			}
		} catch (InterruptedException | CloudException e) {
			ScpManager.logException(manager, "ScpAppender", "run", e, path + "/" + name);
			if (stream.m_Error == null)
				stream.m_Error = e instanceof CloudException ? (CloudException) e : new CloudStreamException("[ScpAppender.run] " + e.getMessage(), e);
		} finally {
			synchronized (appended) {
				// The part is recorded even after a failure, otherwise later parts would wait
				// forever. The weak map lets the stream's entry go once the stream is no longer
				// reachable.
				appended.put(stream, part);
				appended.notifyAll();
			}
		}
	}
}

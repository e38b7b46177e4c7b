/*
 * Shared by every MirrorFileTask of one run: tasks add byte counts and failures under the
 * session's lock, shouldMirror tells whether a source path is left out, and waitForCompletion
 * reports the outcome once the queue is empty.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.util.ConcurrencyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One mirror run from a source storage to a destination storage: which paths take part, and the
 * failures of its file tasks, reported when the run is waited for.
 */
public class MirrorSession
{
	private final CloudManager source;
	private final CloudManager destination;
	private final List<Pattern> excludes = new ArrayList<Pattern>();
	private final List<Throwable> failures = new ArrayList<Throwable>();
	private long bytes;

	public MirrorSession(CloudManager source, CloudManager destination)
	{
		this.source = source;
		this.destination = destination;
	}

	public final CloudManager getSource()
	{
		return source;
	}

	public final CloudManager getDestination()
	{
		return destination;
	}

	/**
	 * Leaves out the paths (of the source) that match the regular expression.
	 */
	public final void addExclude(String regex)
	{
		excludes.add(Pattern.compile(regex));
	}

	public boolean shouldMirror(String path)
	{
		// Any one matching exclude wins; with none every path is mirrored. matches() needs the
		// whole path, so ".*\\.tmp" excludes "a/b.tmp" but "tmp" does not.
		for (Pattern p : excludes) {
			if (p.matcher(path).matches()) {
				return false;
			}
		}
		return true;
	}

	synchronized void completed(long count)
	{
		bytes += count;
	}

	synchronized void failed(Throwable t)
	{
		failures.add(t);
	}

	public final synchronized long getBytes()
	{
		return bytes;
	}

	/**
	 * Waits for every queued task, then throws the first failure of a file task.
	 */
	public void waitForCompletion(ConcurrencyManager manager) throws CloudException, InterruptedException
	{
		// Polls every 100 ms; any task queued on that manager, not only this session's, keeps the
		// loop waiting.
		while (manager.getTaskCount() > 0) {
			Thread.sleep(100);
		}
		synchronized (this) {
			if (!failures.isEmpty()) {
				// Only the first failure is thrown; a CloudException is rethrown as it is,
				// anything else is wrapped with the total, e.g. 3 failures give "3 file(s)
				// failed".
				Throwable t = failures.get(0);
				if (t instanceof CloudException) {
					throw (CloudException) t;
				}
				throw new CloudException("[MirrorSession] " + failures.size() + " file(s) failed to mirror, first error: " + t.getMessage(), t);
			}
		}
	}
}

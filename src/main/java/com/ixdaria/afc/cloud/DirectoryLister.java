/*
 * Collects a folder listing on one thread while others read it through hasNext and nextAttribute,
 * which block until run has finished. run gathers every non-null entry, sorts it by name, then
 * publishes the list, any error and the done flag under the object's lock and wakes the waiters.
 * Readers share the cursor next, and a failure is rethrown on every read. close only stops the
 * gathering early; what was gathered is still sorted and handed out.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists one folder of a storage in the background (run on a ConcurrencyManager) and hands the
 * entries out in ascending name order (String.compareTo), as the mirror merge-walk needs.
 */
public class DirectoryLister implements Runnable
{
	private final CloudManager manager;
	private final String path;
	private final String name;
	private final boolean zipped;
	private final boolean encrypted;
	private List<FileAttribute> entries;
	private CloudException error;
	private int next;
	private boolean done;
	private boolean closed;

	public DirectoryLister(CloudManager manager, String path, String namePrefix, boolean zipped, boolean encrypted)
	{
		this.manager = manager;
		this.path = path;
		this.name = namePrefix + path;
		this.zipped = zipped;
		this.encrypted = encrypted;
	}

	public void run()
	{
		List<FileAttribute> list = new ArrayList<FileAttribute>();
		CloudException failure = null;
		try {
			FolderIterator<FileAttribute> it = manager.list(path, zipped, encrypted);
			// Checking isClosed for each entry lets close cut a long listing short; a null
			// iterator gives an empty list.
			while (it != null && it.hasNext() && !isClosed()) {
				FileAttribute attr = it.next();
				if (attr != null) {
					list.add(attr);
				}
			}
			Collections.sort(list, new Comparator<FileAttribute>() {
				public int compare(FileAttribute a, FileAttribute b) {
					return a.getName().compareTo(b.getName());
				}
			});
		} catch (CloudException e) {
			failure = e;
		} catch (RuntimeException e) {
			failure = new CloudException("[DirectoryLister] Fail to list '" + path + "'. Error='" + e.getMessage() + "'", e);
		}
		// Publishing all three fields in one synchronized block means await never sees done
		// without the list or the error.
		synchronized (this) {
			entries = list;
			error = failure;
			done = true;
			notifyAll();
		}
	}

	private synchronized boolean isClosed()
	{
		return closed;
	}

	private synchronized void await() throws CloudException
	{
		while (!done) {
			try {
				// The one-second timeout re-checks done even if a notify was missed; an interrupt
				// ends the wait with OperationInterruptedException.
				wait(1000);
			} catch (InterruptedException e) {
				throw new OperationInterruptedException("[DirectoryLister] has been interrupted", e);
			}
		}
		if (error != null) {
			throw error;
		}
	}

	public synchronized boolean hasNext() throws CloudException
	{
		await();
		return next < entries.size();
	}

	public synchronized FileAttribute nextAttribute() throws CloudException
	{
		await();
		if (next >= entries.size()) {
			throw new java.util.NoSuchElementException(name);
		}
		return entries.get(next++);
	}

	public synchronized void close()
	{
		closed = true;
	}

	@Override
	public String toString()
	{
		return name;
	}
}

/*
 * Serves one cached folder listing as a FolderIterator: the constructor finds the manager's
 * CloudCache and opens the listing file, hasNext reads one entry ahead, and nextAttribute hands
 * that entry out. The reader closes itself at the end of the listing or on a read error; the gzip
 * and encrypt flags are only stored and returned.
 */
package com.alrero.cbs;

import com.ixdaria.afc.cloud.CachingCloudManager;
import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudIteratorException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.NoSuchElementException;

/**
 * Iterates a folder listing stored in the manager's CloudCache. Fails at construction when the
 * folder is not cached.
 */
public class CacheFolderIterator extends FolderIterator
{
	public static final boolean DEBUG = CloudConstants.debugEnabled;

	private final CachingCloudManager cloudManager;
	private final String path;
	private final boolean gzip;
	private final boolean encrypt;
	private final CloudCache.Reader reader;
	private FileAttribute pending;
	private boolean exhausted;

	public CacheFolderIterator(CachingCloudManager cloudManager, String path, boolean gzip, boolean encrypt) throws CloudIteratorException
	{
		this.cloudManager = cloudManager;
		this.path = path;
		this.gzip = gzip;
		this.encrypt = encrypt;
		CloudCache cache = CloudCache.of(cloudManager);
		File file = cache == null ? null : cache.listingFile(path);
		// A manager with no registered cache and a folder that was never stored fail the same way,
		// with CloudIteratorException.
		if (file == null || !file.isFile()) {
			throw new CloudIteratorException("[CacheFolderIterator] Folder '" + path + "' is not cached");
		}
		try {
			reader = new CloudCache.Reader(file);
		} catch (IOException e) {
			throw new CloudIteratorException("[CacheFolderIterator] Cannot read the cached listing of '" + path + "'", e);
		}
	}

	public boolean hasNext()
	{
		// Reads at most one entry ahead; once the reader has returned null and been closed,
		// exhausted stops any further read, so hasNext stays false.
		if (pending == null && !exhausted) {
			try {
				pending = reader.next();
			} catch (IOException e) {
				// Closed before throwing so the file is released; the error is unchecked because
				// hasNext declares no checked exceptions.
				reader.close();
				throw new UncheckedIOException("[CacheFolderIterator.hasNext] Cached listing of '" + path + "' is damaged", e);
			}
			if (pending == null) {
				exhausted = true;
				reader.close();
			}
		}
		return pending != null;
	}

	public FileAttribute nextAttribute()
	{
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		FileAttribute attr = pending;
		// Cleared so the next hasNext reads a fresh entry instead of returning this one again.
		pending = null;
		return attr;
	}

	public Object next()
	{
		return nextAttribute();
	}

	public boolean isGzip()
	{
		return gzip;
	}

	public boolean isEncrypt()
	{
		return encrypt;
	}

	public String getPath()
	{
		return path;
	}

	public CachingCloudManager getCloudManager()
	{
		return cloudManager;
	}
}

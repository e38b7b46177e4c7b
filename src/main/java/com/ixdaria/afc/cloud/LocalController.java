/*
 * Decides per file whether to fetch and then stamps the fetched file's time.
 */
package com.ixdaria.afc.cloud;

import java.io.File;

/**
 * The local side of a download into a folder: whether a local file still has to be fetched, and
 * stamping a fetched file with the time of the destination's copy (so the next download can tell
 * it is the same).
 */
public class LocalController
{
	/**
	 * A file is fetched when forced, when it is not there, or when its size or time differ from
	 * the destination's copy.
	 */
	public boolean needsDownload(File local, FileAttribute remote, boolean force)
	{
		// Example: a 100-byte local file against a 120-byte remote copy is fetched even if the
		// times agree.
		return force || !local.isFile() || local.length() != remote.getSize() || local.lastModified() != remote.getLastModified();
	}

	public void downloaded(File local, FileAttribute remote)
	{
		// A remote time of zero or less leaves the file's own time, so the next needsDownload
		// finds the times differ and fetches it again.
		if (remote.getLastModified() > 0)
		{
			local.setLastModified(remote.getLastModified());
		}
	}
}

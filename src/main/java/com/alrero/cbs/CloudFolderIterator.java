/*
 * Walks a cloud folder lazily, listing each folder through the manager only when the walk reaches
 * it. hasNext lists the start folder on its first call, then fills a one-entry slot: it skips
 * folders unless includeFolder is set, and with isRecursive it pushes each sub-folder's path onto
 * a stack. When a listing runs out, hasNext pops and lists the sub-folder found last.
 * nextFileAttribute empties the slot and records the entry's folder for getPath. Listing failures
 * reach callers as UncheckedIOException from hasNext or next.
 */
package com.alrero.cbs;

import com.ixdaria.afc.cloud.CloudAccessException;
import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates a cloud folder live, through the manager's Lister. Folder entries are returned only when
 * includeFolder is set; with isRecursive the contents of each sub-folder follow, depth first.
 */
public class CloudFolderIterator extends FolderIterator
{
	public static final boolean DEBUG = CloudConstants.debugEnabled;

	/**
	 * A manager that can list one folder's entries.
	 */
	public interface Lister
	{
		List<FileAttribute> listEntries(String path) throws CloudException;
	}

	private final CloudManager cloudManager;
	private final Lister lister;
	private final boolean includeFolder;
	private final boolean isRecursive;
	private boolean zipMode;
	private final Deque<String> folders = new ArrayDeque<String>();
	private Iterator<FileAttribute> current;
	private String currentPath;
	private String entryPath;
	private FileAttribute pending;

	/**
	 * The manager must itself implement Lister, or this throws CloudAccessException; no listing
	 * happens here, so a bad path only fails at the first hasNext.
	 */
	public CloudFolderIterator(CloudManager cloudManager, String path, boolean includeFolder, boolean isRecursive) throws CloudAccessException
	{
		if (!(cloudManager instanceof Lister)) {
			throw new CloudAccessException("[CloudFolderIterator] " + cloudManager + " cannot list folders");
		}
		this.cloudManager = cloudManager;
		this.lister = (Lister) cloudManager;
		this.includeFolder = includeFolder;
		this.isRecursive = isRecursive;
		this.currentPath = path;
		this.entryPath = path;
	}

	/**
	 * hasNext cannot declare a checked exception, so a CloudException is rethrown wrapped in
	 * UncheckedIOException.
	 */
	private Iterator<FileAttribute> list(String path)
	{
		try {
			return lister.listEntries(path).iterator();
		} catch (CloudException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setZipMode(boolean zipMode)
	{
		this.zipMode = zipMode;
	}

	public boolean isZipMode()
	{
		return zipMode;
	}

	public CloudManager getCloudManager()
	{
		return cloudManager;
	}

	/**
	 * Folder of the entry returned last.
	 */
	public String getPath()
	{
		return entryPath;
	}

	/**
	 * ("a", "b") gives "a/b", ("a/", "b") gives "a/b", and a null or empty parent gives just "b".
	 */
	public String joinPath(String parent, String name)
	{
		if (parent == null || parent.length() == 0) {
			return name;
		}
		return parent.endsWith("/") ? parent + name : parent + "/" + name;
	}

	public boolean hasNext()
	{
		if (current == null) {
			current = list(currentPath);
		}
		// Loops until an entry is staged, so repeated hasNext calls without next return true
		// without consuming anything.
		while (pending == null) {
			if (current.hasNext()) {
				FileAttribute a = current.next();
				boolean dir = a.getFileSystemObjectType() == FileSystemObjectType.DIRECTORY;
				if (dir && isRecursive) {
					// Sub-folders are pushed even when includeFolder is false, so recursion does
					// not depend on folders being returned.
					folders.push(joinPath(currentPath, a.getName()));
				}
				if (!dir || includeFolder) {
					pending = a;
				}
			} else if (!folders.isEmpty()) {
				// If "/a" lists sub-folders x then y, the stack holds "/a/y" on top, so "/a/y" is
				// listed first once "/a" is exhausted.
				currentPath = folders.pop();
				current = list(currentPath);
			} else {
				return false;
			}
		}
		return true;
	}

	public FileAttribute nextFileAttribute()
	{
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		FileAttribute a = pending;
		pending = null;
		// hasNext stops as soon as an entry is staged, so currentPath is still that entry's folder
		// here; copying it keeps getPath right after a later hasNext moves on.
		entryPath = currentPath;
		return a;
	}

	public Object next()
	{
		return nextFileAttribute();
	}
}

package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FolderEntry;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * iterator a folder items.
 */

public final class DropboxFolderIterator extends FolderIterator implements FolderEntry
{
	/**
	 * protected constructor.
	 */
	protected DropboxFolderIterator() { }

	/**
	 * private constructor
	 * 
	 * @param folderName IN - the current path
	 * @param isGzipped IN - true if the files in the current returned list are gzipped
	 * @param isEncrypted IN - true if the files in the current returned list are encrypted
	 * @param files IN - an iterable object represents the Dropbox entries of the folder
	 */
	private DropboxFolderIterator(String folderName, boolean isGzipped, boolean isEncrypted, Iterable files)
	{
		this();
		folderPath = folderName;
		zipped = isGzipped;
		encrypted = isEncrypted;
		// A null listing becomes the shared empty list, so iteration yields nothing instead of
		// failing.
		entries = files == null ? emptyEntries : files;

		// EntryIterator reads entries from this object, so it must be created after entries is
		// set.
		entryIterator = new EntryIterator(this);
	}

	/**
	 * this is the factory method.
	 * 
	 * @param folderName IN - the current path
	 * @param isRoot IN - not used
	 * @param isGzipped IN - true if the files in the current returned list are gzipped
	 * @param isEncrypted IN - true if the files in the current returned list are encrypted
	 * @param files IN - an iterable object represents the Dropbox entries of the folder
	 */
	public static DropboxFolderIterator create(String folderName, boolean isRoot, boolean isGzipped, boolean isEncrypted, Iterable files)
	{
		// isRoot is ignored.
		return new DropboxFolderIterator(folderName, isGzipped, isEncrypted, files);
	}

	public final boolean hasNext()
	{
		return entryIterator.hasNext();
	}

	/**
	 * Must be called before next(). EntryIterator throws without a cloud manager and writes to the
	 * attribute cache set here. Only a DropboxCloudManager is accepted.
	 */
	public final void setCloudManager(CloudManager cloudManager) throws CloudException
	{
		if(cloudManager instanceof DropboxCloudManager)
		{
			this.cloudManager = (DropboxCloudManager) cloudManager;
			attributeCache = this.cloudManager.getAttributeCache();
		}
		else
		{
			throw new CloudException("[DropboxFolderIterator.setCloudManager] DropboxManager is expected!");
		}
	}

	public final Object next()
	{
		return (FileAttribute) entryIterator.next();
	}

	String folderPath;
	boolean zipped;
	boolean encrypted;
	/**
	 * Shared by all instances and unmodifiable, so no caller can add to it.
	 */
	private static List emptyEntries = Collections.unmodifiableList(new ArrayList());
	Iterable entries;
	DropboxCloudManager cloudManager;
	AttributeCache attributeCache;
	private Iterator entryIterator;
}

/*
 * Dropbox directory entry that hands the given CloudManager and directory name to DirectoryEntry,
 * always reports itself supported and uses an empty prefix.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.DirectoryEntry;

/**
 * implementation of DirectoryEntry for Dropbox.
 */
final class DropboxDirectoryEntry extends DirectoryEntry
{
	DropboxDirectoryEntry(DropboxCloudManager cloudManager, CloudManager actual, String directoryName)
	{
		super(actual, directoryName);
	}

	@Override
	public final boolean isSupported()
	{
		return true;
	}

	@Override
	public final String getPrefix()
	{
		return "";
	}
}

/*
 * One call per listed entry, path and attribute together; nothing is returned that could stop or
 * steer the listing.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.FileAttribute;

/**
 * Told of each entry a cloud folder listing hands out (OpenStackFolderIterator), with its full path.
 */
public interface FileListListener
{
	void onFileListed(String path, FileAttribute attribute);
}

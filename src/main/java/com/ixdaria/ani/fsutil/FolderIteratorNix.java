/*
 * Passes the path with a false flag to FolderIterator, which does all the listing work.
 */
package com.ixdaria.ani.fsutil;

/**
 * The folder listing of this platform, read through java.io (the FileSysUtil native library is
 * not used).
 */
class FolderIteratorNix extends FolderIterator
{
	FolderIteratorNix(String path)
	{
		super(path, false);
	}
}

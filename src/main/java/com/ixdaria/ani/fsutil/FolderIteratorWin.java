/*
 * Forwards the path and a false flag to FolderIterator and overrides nothing.
 */
package com.ixdaria.ani.fsutil;

/**
 * The folder listing of this platform, read through java.io (the FileSysUtil native library is
 * not used).
 */
class FolderIteratorWin extends FolderIterator
{
	FolderIteratorWin(String path)
	{
		super(path, false);
	}
}

/*
 * Subclass of FileSystemStat that answers space queries with plain java.io.File calls.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;

/**
 * Total and free space of the file system holding a path, read through java.io (used where the
 * FileSysUtil native library is not used). A path that does not exist gives 0.
 */
public class FileSystemStat$UnsupportedOSFileSystemStat extends FileSystemStat
{
	public FileSystemStat$UnsupportedOSFileSystemStat()
	{
		super(false);
	}

	public long getTotalSpace(String path)
	{
		return new File(path).getTotalSpace();
	}

	public long getFreeSpace(String path)
	{
		// Usable space is the space this JVM may write to, which can be less than the file
		// system's free space.
		return new File(path).getUsableSpace();
	}
}

/*
 * Reports total, free and used space for a path through a per-platform subclass chosen by
 * getInstance. The selection first checks a system property and a force-java flag, either of which
 * yields the unsupported-OS implementation, then tests the NativeLibLoader platform flags in a
 * fixed order. Subclasses can load the native library through the protected constructor.
 */
package com.ixdaria.ani.fsutil;

import com.alrero.backupcmd.ForceJavaFlags;

public abstract class FileSystemStat
{
	protected static final boolean debug = "true".equalsIgnoreCase(
		System.getProperty("com.ixdaria.ani.fsutil.FileSystemStat.debug")
	);
	
	/**
	 * Read once at class load; setting the property later has no effect.
	 */
	private static final boolean unsupportedOS = "true".equalsIgnoreCase(
		System.getProperty("com.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS")
	);

	protected FileSystemStat(boolean isLoadLibrary)
	{
		if (isLoadLibrary)
			NativeLibLoader.loadLibrary();
	}

	public static FileSystemStat getInstance()
	{
		if (unsupportedOS)
			return new FileSystemStat$UnsupportedOSFileSystemStat();
		if (ForceJavaFlags.forceJava)
			return new FileSystemStat$UnsupportedOSFileSystemStat();
        if (NativeLibLoader.windows)
	        return new FileSystemStatWin();
        else if (NativeLibLoader.linux)
            return new FileSystemStatLin();
        else if (NativeLibLoader.fbd || NativeLibLoader.fbdVariant)
            return new FileSystemStatFbd();
        else if (NativeLibLoader.sos)
            return new FileSystemStatSos();
        else if (NativeLibLoader.mac)
            return new FileSystemStatMac();
        else
            return new FileSystemStat$UnsupportedOSFileSystemStat();
 	}

	public abstract long getTotalSpace(String path);

	public abstract long getFreeSpace(String path);

	/** Total minus free space. */
	public long getUsedSpace(String path)
	{
		// Total and free space come from two separate queries, so the two figures may be taken at
		// different moments.
		return getTotalSpace(path) - getFreeSpace(path);
	}
}

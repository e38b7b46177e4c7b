package com.ixdaria.afc.microsoft;

import java.io.IOException;

/**
 * Stand-in for the Hyper-V virtual machine manager, which reads the guest file systems of a
 * virtual disk to find unused clusters and the swap file. Not available on this platform.
 */
public class MSVMManager
{
	public static VirtualDiskDataMap loadEffectiveDataRange(VirtualHardDisk disk, int dataRangeOption, boolean skipUnusedCluster, boolean skipSwapFile) throws IOException
	{
		throw new IOException("Guest file system analysis is unavailable on this platform");
	}

	/** A virtual disk file of a machine, by its path. */
	public static boolean isVirtualDiskFile(String path)
	{
		return isVHDFile(path);
	}

	/** A set of Hyper-V 2016 or later (version 10.0 and up), whose disks are tracked by RCT. */
	public static boolean isHyperV2016orLaterBackupSet(String version)
	{
		try
		{
			return version != null && Double.parseDouble(version.trim()) >= 10.0;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/** A set of a failover cluster's machines; there is no cluster on this platform. */
	public static boolean isClusterBackupSet(String version)
	{
		return MSHyperVMgr.isClusterBackupSet(version);
	}

	/** A virtual hard disk file of a machine (.vhd / .vhdx / .avhd / .avhdx). */
	public static boolean isVHDFile(String name)
	{
		String n = name == null ? "" : name.toLowerCase(java.util.Locale.US);
		return n.endsWith(".vhd") || n.endsWith(".vhdx") || n.endsWith(".avhd") || n.endsWith(".avhdx");
	}
}

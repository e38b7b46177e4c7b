package com.ixdaria.afc.microsoft;

/**
 * Stand-in for the Hyper-V manager (WMI on a Windows Hyper-V host). There is no failover
 * cluster on this platform.
 */
public class MSHyperVMgr
{
	public static boolean debug = Boolean.getBoolean("com.ixdaria.afc.microsoft.debug");

	public static boolean isClusterBackupSet(String version)
	{
		return false;
	}
}

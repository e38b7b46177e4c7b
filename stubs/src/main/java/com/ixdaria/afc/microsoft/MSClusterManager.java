package com.ixdaria.afc.microsoft;

/**
 * Stand-in for the Windows failover-cluster manager, which tells the restore listing which entry
 * types are cluster resources. No cluster exists on this platform, so no entry is one.
 */
public class MSClusterManager
{
	public static boolean isClusterResource(String entryType)
	{
		return false;
	}
}

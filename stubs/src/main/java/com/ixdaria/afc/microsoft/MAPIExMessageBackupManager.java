package com.ixdaria.afc.microsoft;

/**
 * Stand-in for the Exchange mailbox (MAPI, native) backup manager of a Windows host. No Exchange
 * server is reachable on this platform, so no version counts as a DAG version here.
 */
public class MAPIExMessageBackupManager
{
	public static boolean isDAGVersion(String version)
	{
		return false;
	}
}

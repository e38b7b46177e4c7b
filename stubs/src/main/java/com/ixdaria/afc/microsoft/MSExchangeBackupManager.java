package com.ixdaria.afc.microsoft;

/**
 * Stand-in for the Exchange Server backup manager (VSS / ESE native APIs on a Windows Exchange
 * host). No Exchange server is reachable on this platform, so no version counts as a DAG or VSS
 * version here.
 */
public class MSExchangeBackupManager
{
	public static boolean isDAGVersion(String version)
	{
		return false;
	}

	public static boolean isExchangeVSSType(String version)
	{
		return false;
	}
}

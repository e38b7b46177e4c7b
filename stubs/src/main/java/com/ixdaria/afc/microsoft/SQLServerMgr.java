package com.ixdaria.afc.microsoft;

/**
 * Stand-in for the Microsoft SQL Server manager (registry and SQL writer on a Windows host). No
 * SQL Server is installed on this platform: its version is empty.
 */
public class SQLServerMgr
{
	public static String getVersion()
	{
		return "";
	}
}

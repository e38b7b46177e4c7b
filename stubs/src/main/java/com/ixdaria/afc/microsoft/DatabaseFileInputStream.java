package com.ixdaria.afc.microsoft;

import java.io.IOException;

/**
 * Stand-in for the native reader of an SQL Server database file that the server holds open
 * (opened with backup semantics on Windows); here the file is read directly, as the disk file
 * stand-in reads it.
 */
public class DatabaseFileInputStream extends VirtualHardDisk$DiskFileInputStream
{
	public DatabaseFileInputStream(String path) throws IOException
	{
		super(path);
	}
}

package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;

import java.io.File;

/**
 * Stand-in for the Microsoft SQL Server manager of a Windows host (its registry and SQL writer):
 * the server's world is the folder the setting {@code com.ixdaria.afc.microsoft.sqlserver.dir}
 * names (each folder an instance, each of its folders a database with its .mdf/.ldf files). Its
 * version is the setting {@code com.ixdaria.afc.microsoft.sqlserver.version} ("" without one).
 */
public class SQLServerMgr
{
	private final File home;

	private SQLServerMgr(File home)
	{
		this.home = home;
	}

	/** The server of this host; not installed when the setting names no folder. */
	public static SQLServerMgr getInstance(VSSDatabaseEvent event) throws SQLServerExpt.SQLServerNotInstalled
	{
		String dir = System.getProperty("com.ixdaria.afc.microsoft.sqlserver.dir");
		if (dir == null || !new File(dir).isDirectory())
			throw new SQLServerExpt.SQLServerNotInstalled();
		return new SQLServerMgr(new File(dir));
	}

	public static String getVersion()
	{
		return System.getProperty("com.ixdaria.afc.microsoft.sqlserver.version", "");
	}

	/**
	 * A staged part of a database file for a differential backup: the file's name with
	 * "_&lt;stamp&gt;" and the partial-file suffix (VssRestorer.convertFileToBackupFile).
	 */
	public static boolean isDifferentialFile(String name)
	{
		return name.endsWith(com.ixdaria.afc.vssdatabase.VSSDatabaseManager.fileSuffix) && name.lastIndexOf('_') > 0;
	}

	/** A data (.mdf, .ndf) or log (.ldf) file of a database. */
	public static boolean isDatabaseFile(String name)
	{
		String n = name.toLowerCase();
		return n.endsWith(".mdf") || n.endsWith(".ndf") || n.endsWith(".ldf");
	}

	/** The components description saved with a backup ("components.xml" or "components_&lt;stamp&gt;.xml"). */
	public static boolean isComponentXML(String name)
	{
		return name.startsWith("components") && name.endsWith(".xml");
	}

	/** The writer description saved with a backup ("writers.xml" or "writers_&lt;stamp&gt;.xml"). */
	public static boolean isWriterXML(String name)
	{
		return name.startsWith("writers") && name.endsWith(".xml");
	}

	/** The instances (their folder names). */
	public String[] getInstances()
	{
		String[] names = home.list();
		return names == null ? new String[0] : names;
	}
}

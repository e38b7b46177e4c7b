/*
 * Declares what a database backup command needs from the Exchange handler of a set: init with the
 * working folder, job and event sink, then the selection and the queries on the writer's
 * components and databases, and release when the backup is over. The VSS manager is set and read
 * through setVssBasic and getVssBasic. Two static helpers report the installed server's product
 * name and version.
 */
package com.alrero.backup;

import com.alrero.backupcmd.ExchangeBackupSet;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.obc.core.bset.file.Callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * The handler of the selected Exchange databases of a backup set, as a database backup command
 * takes it: the set's Exchange handler (ExchangeBackupSet, which the set creates) over the Exchange
 * server's VSS writer.
 */
public interface ExchangeDatabaseHandler extends Callback
{
	/** The backup's working folder, its job (named by its start time) and where the writer's events go. */
	void init(String workingDir, String job, VSSDatabaseEvent event);

	IVSSBasic.BackupOption getBackupOption();

	/** Takes the database at the selection path into the backup. */
	void selectDatabase(String path);

	/** The backup is over: the handler's temporary files go. */
	void release();

	/** The components the writer offers and the set selects, by component path. */
	HashMap getSelectedNodes();

	/** The file entries of a component (its path with a leading backslash). */
	Collection getComponents(String componentPath);

	/** Writes the writer's description of the selected components to the file. */
	void setComponentsFile(String path);

	/** Writes the writer's own description to the file. */
	void setWritersFile(String path);

	/** The upload paths of the databases that are mounted. */
	ArrayList getMountedPaths();

	ArrayList getMailboxNodes();

	ArrayList getPublicNodes();

	/** The databases that are not active on this server. */
	ArrayList getNotActiveNodes();

	/** The databases whose status is unknown. */
	ArrayList getNotActivePaths();

	/** The public folder databases that are not active on this server. */
	ArrayList getNotActiveUploads();

	/** The ext type of a path of the selection tree. */
	String getNodeType(String path, boolean virtual);

	/** The server (database availability group member) that holds the database. */
	String getDagName(String database);

	/**
	 * getVssBasic gives back the manager set here.
	 */
	void setVssBasic(MSExchangeBackupManager manager);

	IVSSBasic getVssBasic();

	/**
	 * Delegates to ExchangeBackupSet; fails when Exchange is not installed or its version is not
	 * supported.
	 */
	static String getServerName() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		return ExchangeBackupSet.getProductName();
	}

	/**
	 * Same delegation and failures as getServerName, for the full version.
	 */
	static String getServerVersion() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		return ExchangeBackupSet.getFullVersion();
	}
}

/*
 * Adds to VssRestoreLocation a path table of its own and two readings of its type: file-only means
 * the raw type, redirect the alternate type. addRedirect builds mappings into that table, which
 * getPathTable exposes for looking up each database file's destination. The table starts empty for
 * every location.
 */
package com.ixdaria.obcs;

import com.ixdaria.obc.core.rset.file.RestorePathTable;
import com.ixdaria.obc.core.rset.file.VssRestoreLocation;

import java.util.ArrayList;

/**
 * Where an Exchange Server restore goes: a restore of the files only (to the path, RAW), back into
 * the databases (ORIGINAL), or redirected to another storage group (ALTERNATE, named by the
 * target). A redirected restore maps each database's files through the location's path table.
 */
public class ExchangeRestoreLocation extends VssRestoreLocation
{
	private final RestorePathTable pathTable = new RestorePathTable();

	public ExchangeRestoreLocation(int type, String path, String targetName)
	{
		super(type, path, targetName);
	}

	public boolean isFileOnlyRestore()
	{
		return isRaw();
	}

	public boolean isRedirectRestore()
	{
		return isAlternate();
	}

	/** Maps the files of the backed-up component (its writer descriptors and databases) for the redirected restore. */
	public void addRedirect(String name, ArrayList writers, ArrayList databases)
	{
		// The table does the mapping work; this location only forwards the name, writers and
		// databases.
		pathTable.buildMapping(name, writers, databases);
	}

	public RestorePathTable getPathTable()
	{
		return pathTable;
	}
}

/*
 * Gives a validator what it needs about one backup set.
 */
package com.ixdaria.afc.bfs;

import java.io.File;
import java.io.IOException;

/** The backup set whose data a validator checks: its name, its folder, and the deletion of a version's data there. */
public interface BackupSetContext
{
	String getName();

	/**
	 * The folder that holds the set's data.
	 */
	File getBSetDir();

	/** Deletes the data of the version (made in the job named by path); true when it is gone. */
	boolean delete(String path, BackupFile file, Object reason, boolean keepIndex) throws IOException;
}

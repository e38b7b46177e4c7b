/*
 * Checks whether the file may be opened and builds a BlockDB on it, read-only when either the
 * caller or the settings ask for that.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.db.sqlite.BlockDB;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Opens an index database file.
 */
public class BlockDBFactory
{
	/**
	 * @param create whether a missing file is created (else it must exist)
	 * @param key the database key (the index files are stored unencrypted: "")
	 * @param readOnly opens the file for reading only (also when the settings name a read-only set)
	 */
	public static BlockDB open(File file, boolean create, String key, boolean readOnly, BlockDBSettings settings) throws IOException, SQLException
	{
		// Without create, a missing path or a folder fails here with IOException before any
		// BlockDB is built.
		if (!create && !file.isFile())
		{
			throw new IOException("Database \"" + file.getAbsolutePath() + "\" does not exist");
		}
		return new BlockDB(file, readOnly || settings.isReadOnly());
	}
}

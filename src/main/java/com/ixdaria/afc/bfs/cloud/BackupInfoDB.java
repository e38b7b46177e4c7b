/*
 * Wraps one SQLite connection per instance. open() connects to the file through JDBC and makes
 * sure the backup_info table exists, turning any SQL failure into an unchecked
 * IllegalStateException. close() must be called to release the connection.
 */
package com.ixdaria.afc.bfs.cloud;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The backup-info database of an index ("backupInfo.db" in the index's "db" folder, uploaded with
 * the index): what the jobs of the set recorded about themselves, by job and name.
 */
public class BackupInfoDB
{
	private final String path;
	private final Connection connection;

	private BackupInfoDB(String path) throws SQLException
	{
		this.path = path;
		// Uses the SQLite JDBC URL, so a SQLite driver must be on the class path.
		this.connection = DriverManager.getConnection("jdbc:sqlite:" + new File(path).getAbsolutePath());
		try (Statement st = connection.createStatement())
		{
			// The (job, name) key allows one value per name within a job; IF NOT EXISTS leaves an
			// existing table and its rows untouched.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS backup_info (job TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (job, name))");
		}
		catch (SQLException e)
		{
			// The constructor is failing, so no caller will ever hold this connection; it is
			// closed here before the error is rethrown.
			connection.close();
			throw e;
		}
	}

	/** Opens (creating when missing) the database at the path. */
	public static BackupInfoDB open(String path)
	{
		try
		{
			return new BackupInfoDB(path);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Failed to open \"" + path + "\". Reason=" + e.getMessage(), e);
		}
	}

	public String getPath()
	{
		return path;
	}

	/** Shrinks the file to its data. */
	public void vacuum() throws SQLException
	{
		try (Statement st = connection.createStatement())
		{
			st.executeUpdate("VACUUM");
		}
	}

	public void close() throws SQLException
	{
		connection.close();
	}
}

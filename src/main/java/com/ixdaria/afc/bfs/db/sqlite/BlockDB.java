package com.ixdaria.afc.bfs.db.sqlite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An index database file in SQLite: one connection, read-only or writable (then without
 * auto-commit, so the caller commits or rolls back).
 */
public class BlockDB
{
	private final File file;
	private final boolean readOnly;
	private final Connection connection;

	public BlockDB(File file, boolean readOnly) throws SQLException
	{
		this.file = file;
		this.readOnly = readOnly;
		org.sqlite.SQLiteConfig config = new org.sqlite.SQLiteConfig();
		config.setReadOnly(readOnly);
		// A busy timeout of 0 makes a call on a database locked by another connection fail at once
		// instead of waiting.
		config.setBusyTimeout(0);
		this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath(), config.toProperties());
		if (!readOnly)
		{
			// From here on, changes stay pending until close commits or rolls them back.
			connection.setAutoCommit(false);
		}
	}

	public final Connection getConnection()
	{
		return connection;
	}

	/**
	 * Checks the database file (quick: the page structure only); a damaged file throws.
	 */
	public void check(boolean full) throws SQLException
	{
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(full ? "PRAGMA integrity_check" : "PRAGMA quick_check"))
		{
			// Only the first row is read. A sound file answers with a single "ok" row, a damaged
			// one lists its problems, and no row at all also counts as damaged.
			String result = rs.next() ? rs.getString(1) : "";
			if (!"ok".equalsIgnoreCase(result))
			{
				throw new SQLException("Database \"" + file.getAbsolutePath() + "\" is damaged: " + result);
			}
		}
	}

	/** Closes the connection; a writable database commits first when asked, else rolls back. */
	public void close(boolean commit) throws SQLException
	{
		try
		{
			// A read-only connection has nothing to commit, and a connection already closed is
			// skipped so close can be called twice.
			if (!readOnly && !connection.isClosed())
			{
				if (commit)
				{
					connection.commit();
				}
				else
				{
					connection.rollback();
				}
			}
		}
		finally
		{
			// This sits in finally so the connection closes even when commit or rollback throws;
			// that exception still propagates.
			connection.close();
		}
	}
}

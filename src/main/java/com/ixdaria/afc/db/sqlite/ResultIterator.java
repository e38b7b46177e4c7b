/*
 * Wraps a live ResultSet as an Iterator of records and reads each row only when asked. It owns the
 * statement and closes it once the rows run out or close is called.
 */
package com.ixdaria.afc.db.sqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The rows of a query as records, read as they are iterated; close releases the query.
 */
public class ResultIterator<T extends SQLiteTable<T, R>, R extends SQLiteRecord<R>> implements Iterator<R>, AutoCloseable
{
	private final T table;
	private final PreparedStatement statement;
	private final ResultSet rs;
	/**
	 * Null until the cursor is advanced, then whether a row is waiting, so repeated hasNext calls
	 * never skip a row.
	 */
	private Boolean ahead;

	ResultIterator(T table, PreparedStatement statement, ResultSet rs)
	{
		this.table = table;
		this.statement = statement;
		this.rs = rs;
	}

	public boolean hasNext()
	{
		try
		{
			if (ahead == null)
				ahead = rs.next();
			if (!ahead)
				close();
			return ahead;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public R next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		try
		{
			return table.read(rs);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			// Reset even when read fails, so the following hasNext moves on to the next row.
			ahead = null;
		}
	}

	public void close()
	{
		try
		{
			statement.close();
		}
		catch (SQLException e)
		{
			// closing only
		}
	}
}

/*
 * Builds the SELECT for a template with paging and returns its rows as a ResultIterator, which
 * takes over the open statement. It holds only the table, so one instance can be reused across
 * calls.
 */
package com.ixdaria.afc.db.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A query of a table for the rows matching a template record, in insertion order.
 */
public class SelectStatement<T extends SQLiteTable<T, R>, R extends SQLiteRecord<R>>
{
	private final T table;

	public SelectStatement(T table)
	{
		this.table = table;
	}

	/** At most limit rows (all when negative) from the offset. */
	ResultIterator<T, R> execute(Connection dbConn, R template, int limit, int offset) throws SQLException
	{
		List<Object> params = new ArrayList<>();
		String sql = "SELECT rowid, * FROM \"" + table.getName() + "\"" + SQLiteTable.where(template, params) + " ORDER BY rowid LIMIT ? OFFSET ?";
		// LIMIT and OFFSET are bound after the WHERE parameters, matching their place in the SQL.
		params.add(limit);
		params.add(offset);
		PreparedStatement ps = SQLiteTable.prepare(dbConn, sql, params);
		return new ResultIterator<>(table, ps, ps.executeQuery());
	}
}

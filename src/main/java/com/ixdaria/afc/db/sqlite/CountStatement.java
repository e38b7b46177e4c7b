/*
 * Builds and runs a SELECT COUNT(*) over the rows matching a template, using SQLiteTable.where so
 * the template values go in as parameters; SQLiteTable.count calls it after creating the table.
 */
package com.ixdaria.afc.db.sqlite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A count of a table's rows matching a template record.
 */
public class CountStatement<T extends SQLiteTable<T, R>, R extends SQLiteRecord<R>>
{
	private final T table;

	public CountStatement(T table)
	{
		this.table = table;
	}

	int execute(Connection dbConn, R template) throws SQLException
	{
		List<Object> params = new ArrayList<>();
		String sql = "SELECT COUNT(*) FROM \"" + table.getName() + "\"" + SQLiteTable.where(template, params);
		try (PreparedStatement ps = SQLiteTable.prepare(dbConn, sql, params); ResultSet rs = ps.executeQuery())
		{
			// COUNT(*) yields one row; the 0 covers the case of none.
			return rs.next() ? rs.getInt(1) : 0;
		}
	}
}

/*
 * Maps a record type to a SQLite table and turns template records into parameterised SQL. create
 * issues the CREATE TABLE once per connection, and where and prepare build and bind the WHERE
 * clause. insert, select, find, count and delete all call create first. Query methods hand the
 * open statement to a ResultIterator. Except select, the public methods wrap SQLException in
 * IllegalStateException with the table name.
 */
package com.ixdaria.afc.db.sqlite;

import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A table of a SQLite database whose rows are records of type R; the table is named after the
 * record class and is created on a connection when first used there. Lookups take a template
 * record: the rows whose columns equal every value set in it match, in insertion order. Values
 * always travel as statement parameters.
 */
public abstract class SQLiteTable<T extends SQLiteTable<T, R>, R extends SQLiteRecord<R>>
{
	private final Class<R> recordType;
	/**
	 * Connections on which the table is known to exist; the weak keys let a dropped connection be
	 * collected without being removed here.
	 */
	private final Set<Connection> created = Collections.newSetFromMap(new WeakHashMap<>());

	@SuppressWarnings("unchecked")
	protected SQLiteTable()
	{
		// Reads R from the generic superclass of the concrete subclass, so a subclass must extend
		// SQLiteTable directly with concrete type arguments, or the cast to ParameterizedType
		// fails. For FooTable extending SQLiteTable<FooTable, Foo>, R is Foo and the table is
		// named Foo.
		recordType = (Class<R>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
	}

	public final String getName()
	{
		return recordType.getSimpleName();
	}

	final R newRecord()
	{
		try
		{
			// R needs a no-argument constructor accessible from here; reflection failures become
			// IllegalStateException.
			return recordType.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Creates the table on the connection unless it exists. */
	public synchronized void create(Connection dbConn) throws SQLException
	{
		if (created.contains(dbConn))
			return;
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(getName()).append("\" (");
		String[] columns = newRecord().columns();
		for (int i = 0; i < columns.length; i++)
			sb.append(i == 0 ? "\"" : ", \"").append(columns[i]).append('"');
		try (Statement st = dbConn.createStatement())
		{
			st.executeUpdate(sb.append(')').toString());
		}
		// Recorded only after the statement succeeded, so a failed create is tried again on the
		// next call.
		created.add(dbConn);
	}

	/** " WHERE c1 = ? AND ..." for the values set in the template, or "". */
	static String where(SQLiteRecord<?> template, List<Object> params)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : template.getValues().entrySet())
		{
			sb.append(sb.length() == 0 ? " WHERE \"" : " AND \"").append(e.getKey());
			// A null value becomes IS NULL without a parameter, so placeholders and params stay in
			// step. For example, name = "a" and size = null give WHERE "name" = ? AND "size" IS
			// NULL with params [a]. A template with nothing set adds no clause and so matches
			// every row.
			if (e.getValue() == null)
				sb.append("\" IS NULL");
			else
			{
				sb.append("\" = ?");
				params.add(e.getValue());
			}
		}
		return sb.toString();
	}

	static PreparedStatement prepare(Connection dbConn, String sql, List<Object> params) throws SQLException
	{
		PreparedStatement ps = dbConn.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, params.get(i));
		return ps;
	}

	/** Adds the record as a row; the number of rows added. */
	public int insert(Connection dbConn, R record)
	{
		List<Object> params = new ArrayList<>();
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		for (Map.Entry<String, Object> e : record.getValues().entrySet())
		{
			cols.append(cols.length() == 0 ? "\"" : ", \"").append(e.getKey()).append('"');
			marks.append(marks.length() == 0 ? "?" : ", ?");
			params.add(e.getValue());
		}
		try
		{
			create(dbConn);
			try (PreparedStatement ps = prepare(dbConn, "INSERT INTO \"" + getName() + "\" (" + cols + ") VALUES (" + marks + ")", params))
			{
				return ps.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("[SQLiteTable.insert] " + getName() + ": " + e.getMessage(), e);
		}
	}

	/** The matching rows, through the statement (a new one when null). */
	@SuppressWarnings("unchecked")
	public ResultIterator<T, R> select(Connection dbConn, SelectStatement<T, R> statement, R template) throws SQLException
	{
		create(dbConn);
		// The statement comes back open inside the iterator, so the caller must exhaust it or
		// close it. A limit of -1 means no limit in SQLite.
		return (statement != null ? statement : new SelectStatement<>((T) this)).execute(dbConn, template, -1, 0);
	}

	/** The first matching row, or null. */
	public R selectFirst(Connection dbConn, SelectStatement<T, R> statement, R template)
	{
		return find(dbConn, statement, 0, template);
	}

	/** The matching row at the offset (0 = the first), or null. */
	public R find(Connection dbConn, int offset, R template)
	{
		return find(dbConn, null, offset, template);
	}

	@SuppressWarnings("unchecked")
	private R find(Connection dbConn, SelectStatement<T, R> statement, int offset, R template)
	{
		try
		{
			create(dbConn);
			try (ResultIterator<T, R> it = (statement != null ? statement : new SelectStatement<>((T) this)).execute(dbConn, template, 1, offset))
			{
				// Only one row is fetched, and try-with-resources closes the statement whether or
				// not a row was found.
				return it.hasNext() ? it.next() : null;
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("[SQLiteTable.find] " + getName() + ": " + e.getMessage(), e);
		}
	}

	/** The number of matching rows, through the statement (a new one when null). */
	@SuppressWarnings("unchecked")
	public int count(Connection dbConn, CountStatement<T, R> statement, R template)
	{
		try
		{
			create(dbConn);
			return (statement != null ? statement : new CountStatement<>((T) this)).execute(dbConn, template);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("[SQLiteTable.count] " + getName() + ": " + e.getMessage(), e);
		}
	}

	/** Deletes the record's row (a record read from the table) or else the rows matching it. */
	public int delete(Connection dbConn, R record)
	{
		List<Object> params = new ArrayList<>();
		String where;
		// A record read from the table carries its rowid and deletes exactly that row. Any other
		// record acts as a template, and an empty template deletes every row.
		if (record.getRowId() >= 0)
		{
			where = " WHERE rowid = ?";
			params.add(record.getRowId());
		}
		else
			where = where(record, params);
		try
		{
			create(dbConn);
			try (PreparedStatement ps = prepare(dbConn, "DELETE FROM \"" + getName() + "\"" + where, params))
			{
				return ps.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("[SQLiteTable.delete] " + getName() + ": " + e.getMessage(), e);
		}
	}

	/** A record of the row the result set is on. */
	R read(ResultSet rs) throws SQLException
	{
		R r = newRecord();
		// Every declared column is read by name, plus the rowid column, which SelectStatement
		// supplies by selecting rowid, *.
		for (String c : r.columns())
			r.set(c, rs.getObject(c));
		r.setRowId(rs.getLong("rowid"));
		return r;
	}
}

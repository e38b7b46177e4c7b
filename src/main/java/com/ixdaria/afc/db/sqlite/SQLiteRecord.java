/*
 * Holds a record's column values in the order they were set, which becomes the column order of
 * inserts and WHERE clauses. SQLiteTable reads rows into records and treats the set values of a
 * template as match conditions. rowId ties a record read from a table to its row.
 */
package com.ixdaria.afc.db.sqlite;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a SQLiteTable: the values of its columns by name. A record whose values are only
 * partly set is a template: the set values are what a lookup matches.
 */
public abstract class SQLiteRecord<R extends SQLiteRecord<R>>
{
	private final Map<String, Object> values = new LinkedHashMap<>();
	private long rowId = -1;

	/** The columns of the table, in order. */
	protected abstract String[] columns();

	/** Sets a column (an enum is kept by its name) and returns this record. */
	@SuppressWarnings("unchecked")
	protected final R set(String column, Object value)
	{
		// Enums are stored as their name, so getEnum can rebuild them with Enum.valueOf.
		values.put(column, value instanceof Enum ? ((Enum<?>) value).name() : value);
		return (R) this;
	}

	protected final String getString(String column)
	{
		Object v = values.get(column);
		return v == null ? null : v.toString();
	}

	protected final long getLong(String column)
	{
		Object v = values.get(column);
		// An unset or null column reads as 0; a value that is not a Number throws
		// ClassCastException.
		return v == null ? 0 : ((Number) v).longValue();
	}

	protected final <E extends Enum<E>> E getEnum(Class<E> type, String column)
	{
		String v = getString(column);
		return v == null ? null : Enum.valueOf(type, v);
	}

	/** The values that are set, by column. */
	final Map<String, Object> getValues()
	{
		return Collections.unmodifiableMap(values);
	}

	/** The row's id in its table, -1 for a record not read from one. */
	final long getRowId()
	{
		return rowId;
	}

	final void setRowId(long rowId)
	{
		this.rowId = rowId;
	}
}

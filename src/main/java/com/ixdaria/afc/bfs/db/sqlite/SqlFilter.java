/*
 * Holds a WHERE clause and its bind values as one immutable pair. Callers bind getParams() in list
 * order to the clause's ? marks.
 */
package com.ixdaria.afc.bfs.db.sqlite;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A condition on the rows of a SQLite file index: a WHERE clause with ? placeholders and the
 * values bound to them, in order.
 */
public class SqlFilter
{
	private final String where;
	private final List<Object> params;

	public SqlFilter(String where, Object... params)
	{
		this.where = where;
		// Calling with no values gives an empty list. The list can't be changed through getParams,
		// but Arrays.asList reads through to an array the caller passed in directly.
		this.params = Collections.unmodifiableList(Arrays.asList(params));
	}

	public String getWhere()
	{
		return where;
	}

	public List<Object> getParams()
	{
		return params;
	}

	@Override
	public String toString()
	{
		return "SqlFilter{where=" + where + ", params=" + params + "}";
	}
}

/*
 * Holds restore options as a string map with value semantics: equality and hash code follow the
 * map's contents, and clone gives an independent map.
 */
package com.alrero.backupcmd;

import java.util.HashMap;

/**
 * Extra options of a restore, by name; copied with the restore set.
 */
public final class RestoreExtra implements Cloneable
{
	/**
	 * Not final because clone replaces it with a copy.
	 */
	private HashMap options = new HashMap();

	public final void setOption(String name, String value)
	{
		options.put(name, value);
	}

	public final String getOption(String name)
	{
		return (String) options.get(name);
	}

	public Object clone()
	{
		try
		{
			RestoreExtra c = (RestoreExtra) super.clone();
			// Without the new map, the clone and the original would share one map and see each
			// other's setOption calls.
			c.options = new HashMap(options);
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	public boolean equals(Object o)
	{
		return o instanceof RestoreExtra && options.equals(((RestoreExtra) o).options);
	}

	public int hashCode()
	{
		return options.hashCode();
	}
}

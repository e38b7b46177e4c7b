/*
 * An immutable name and code pair, with two accessor names for each field. toString returns the
 * name, so default Swing list renderers show it.
 */
package com.ixdaria.obcs;

/** A region or language as the screens list it: its display name and its code (e.g. "en"). */
public class RegionEntry
{
	private final String name;
	private final String code;

	public RegionEntry(String name, String code)
	{
		this.name = name;
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public String getLanguageCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/** The names the destination screens use: the code and the shown name. */
	public String getCode()
	{
		return code;
	}

	public String getDisplayName()
	{
		return name;
	}
}

/*
 * Holds the name, size, date and entry list describing a destination's usage as plain strings,
 * read back through getters.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.ByteOrderUtils;

import java.util.ArrayList;

public final class DestinationUsage 
{
	private String name = "";
	private String size = "";
	private String date = "";
	private ArrayList<String> entries = new ArrayList<String>();

	public DestinationUsage()
	{
		this("", "", "", new ArrayList<String>());
	}

	public DestinationUsage(String name, String size, String date, ArrayList<String> entries)
	{
		this.name = name;
		this.size = size;
		this.date = date;
		this.entries = entries;
	}

	public final String getName() 
	{
		return name;
	}

	public final String getSize() 
	{
		try 
		{
			// An empty, null or non-numeric size fails parsing and is returned exactly as stored
			// instead of formatted.
			return ByteOrderUtils.formatSize(Long.parseLong(size));
		}
		catch (Exception e) 
		{
			return size;
		}
	}

	public final String getDate() 
	{
		return date;
	}

	public final ArrayList getEntries() 
	{
		return entries;
	}
}

/*
 * Wraps a ManifestData, built either from a name and designer or read from a stream, and keeps its
 * entries in a new list. getSize adds each entry's length to the data length plus four.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class Manifest
{

	private ArrayList<ManifestEntry> entries;

	private ManifestData data;

	private static final ObcRes resource = ProjectInfo.getResources();

	public Manifest(String name, String designer) throws IOException {
		data = new ManifestData(name, designer, "");

		// Adding to or removing from this list through getEntries changes what getSize counts, but
		// not the ManifestData's own collection.
		entries = new ArrayList<ManifestEntry>(data.getEntries());
	}

	public Manifest(InputStream in) throws IOException {
		data = new ManifestData(in);

		entries = new ArrayList<ManifestEntry>(data.getEntries());
	}

	public final int getSize() {
		int size = 0;

		// Example: a data length of 100 with entries of 10 and 20 gives 100 + 4 + 10 + 20 = 134.
		size += (data.getLength() + 4);

		for (ManifestEntry entry : entries)
		{
			size += entry.getLength();
		}

		return size;
	}

	public final byte[] getBytes()
	{
		return data.getBytes();
	}

	public final ArrayList<ManifestEntry> getEntries()
	{
		return entries;
	}

	public final String getName()
	{
		return data.getName();
	}

	public final String getPath()
	{
		return data.getPath();
	}

	static ObcRes getResource()
	{
		return resource;
	}
}

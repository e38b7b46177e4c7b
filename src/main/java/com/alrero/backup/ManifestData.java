/*
 * Builds or reads a manifest head. The three-part constructor writes the name, designer and path
 * lines into the byte form. The stream constructor reads a length-prefixed head back, keeping
 * name, path and entries and dropping the designer. getBytes and getLength give the byte form for
 * writing after its length.
 */
package com.alrero.backup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The head of a manifest: its name, designer and path and the entries (offset and length of each
 * part) that follow it. Its byte form is UTF-8 text, one "key: value" a line ("Name", "Designer",
 * "Path", and "Entry: offset length" for each entry); in a stream it comes after its length
 * (4 bytes, big-endian).
 */
final class ManifestData
{
	private final String name;
	private final String path;
	private final ArrayList<ManifestEntry> entries = new ArrayList<ManifestEntry>();
	private final byte[] bytes;

	ManifestData(String name, String designer, String path)
	{
		this.name = name;
		this.path = path;
		// Only the three head lines go into bytes; entries later placed in the list are not part
		// of them, and the designer is kept nowhere else.
		this.bytes = ("Name: " + name + "\nDesigner: " + designer + "\nPath: " + path + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/** Reads the length, then the head; a line of another form is refused. */
	ManifestData(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		int length = din.readInt();
		// A negative length is refused; a stream shorter than length makes readFully throw an
		// EOFException.
		if (length < 0)
			throw new IOException("Invalid manifest length: " + length);
		bytes = new byte[length];
		din.readFully(bytes);
		String n = null, p = null;
		for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n"))
		{
			int colon = line.indexOf(": ");
			// Splits at the first ": ", so "Entry: 0 512" gives key Entry and value "0 512", which
			// becomes an entry of "0" and "512".
			String key = colon < 0 ? line : line.substring(0, colon), value = colon < 0 ? "" : line.substring(colon + 2);
			// Empty lines are passed over. An Entry whose value has no space after its first
			// character, or any unknown key, ends reading with an IOException. A repeated Name or
			// Path keeps the last value.
			if ("Name".equals(key))
				n = value;
			else if ("Designer".equals(key))
				continue;
			else if ("Path".equals(key))
				p = value;
			else if ("Entry".equals(key) && value.indexOf(' ') > 0)
				entries.add(new ManifestEntry(value.substring(0, value.indexOf(' ')), value.substring(value.indexOf(' ') + 1)));
			else if (line.length() > 0)
				throw new IOException("Invalid manifest line: " + line);
		}
		// A head without a Name or Path line leaves that field null.
		name = n;
		path = p;
	}

	ArrayList<ManifestEntry> getEntries()
	{
		return entries;
	}

	int getLength()
	{
		// Counts UTF-8 bytes, not characters: a name with one two-byte character adds two.
		return bytes.length;
	}

	byte[] getBytes()
	{
		// Returns a copy, so callers cannot change the held bytes.
		return bytes.clone();
	}

	String getName()
	{
		return name;
	}

	String getPath()
	{
		return path;
	}
}

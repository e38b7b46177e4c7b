/*
 * Holds the product, version and compatible list of an update index item and answers version
 * questions about it. setVersion splits the text into the version and the versions excluded after
 * '!', and getVersion can join them again. isCompatible decides whether an installed version may
 * take this item, and isNewerThan compares dotted numbers.
 */
package com.alrero.backup;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * An item of the update index that carries a version: its product, its version (written
 * "8.1.0.0", or "8.1.0.0!8.0.0.3,8.0.0.4" when it is not offered to the versions after the '!')
 * and the versions it updates (a comma list of versions, each possibly ending with '*' for all
 * versions that start so; empty or "*" for every version).
 */
public abstract class VersionedItem
{
	private String product = "";
	private String version = "";
	/**
	 * Only setVersion fills this list, and it clears it first.
	 */
	private final ArrayList<String> excluded = new ArrayList<String>();
	private String compatible = "";

	public String getProduct()
	{
		return product;
	}

	public void setProduct(String product)
	{
		this.product = product == null ? "" : product;
	}

	/** The version, with its excluded versions when includeExcluded. */
	public String getVersion(boolean includeExcluded)
	{
		if (!includeExcluded || excluded.isEmpty())
			return version;
		StringBuilder sb = new StringBuilder(version).append('!');
		for (int i = 0; i < excluded.size(); i++)
			sb.append(i > 0 ? "," : "").append(excluded.get(i));
		return sb.toString();
	}

	public void setVersion(String value)
	{
		// The list is cleared first so that a later setVersion never keeps the exclusions of an
		// earlier one.
		excluded.clear();
		String v = value == null ? "" : value.trim();
		int i = v.indexOf('!');
		if (i >= 0)
		{
			for (StringTokenizer tk = new StringTokenizer(v.substring(i + 1), ","); tk.hasMoreTokens();)
				excluded.add(tk.nextToken().trim());
			v = v.substring(0, i).trim();
		}
		version = v;
	}

	public String getCompatible()
	{
		return compatible;
	}

	public void setCompatible(String compatible)
	{
		this.compatible = compatible == null ? "" : compatible.trim();
	}

	/** A version named after the '!' of this item's version. */
	public boolean isExcluded(String ver)
	{
		// This is an exact match after ver is trimmed; exclusions are stored trimmed as well.
		return ver != null && excluded.contains(ver.trim());
	}

	/** A version this item updates: one its compatible list names, and not excluded. */
	public boolean isCompatible(String ver)
	{
		// An excluded version is refused even when the compatible list would match it.
		if (ver == null || isExcluded(ver))
			return false;
		if ("".equals(compatible) || "*".equals(compatible))
			return true;
		for (StringTokenizer tk = new StringTokenizer(compatible, ","); tk.hasMoreTokens();)
		{
			String c = tk.nextToken().trim();
			if (c.endsWith("*") ? ver.trim().startsWith(c.substring(0, c.length() - 1)) : c.equals(ver.trim()))
				return true;
		}
		return false;
	}

	/** This item's version is later than ver (dotted numbers compared part by part; a missing part is 0). */
	public boolean isNewerThan(String ver)
	{
		// A null ver compares as "", so all of its parts count as zero.
		String[] a = version.split("\\."), b = (ver == null ? "" : ver.trim()).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			long x = part(a, i), y = part(b, i);
			if (x != y)
				return x > y;
		}
		return false;
	}

	private static long part(String[] parts, int i)
	{
		try
		{
			return i < parts.length ? Long.parseLong(parts[i].trim()) : 0L;
		}
		catch (NumberFormatException e)
		{
			// A non-numeric part such as "0beta" counts as 0.
			return 0L;
		}
	}
}

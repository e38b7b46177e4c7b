/*
 * Keeps file attributes in a sorted concurrent map keyed by a normalised path, so add and
 * getFileAttribute agree on one key however a path is spelled. Because of that key order, list can
 * read a folder's direct children as one run of keys. Every path goes through normalize first, and
 * close empties the map.
 */
package com.ixdaria.afc.cloud.cache;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileAttributeIterator;
import com.ixdaria.afc.cloud.FileNameFilter;
import com.ixdaria.afc.db.tmp.TempFileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The file attributes a cached manager has read from its storage, by full path ("/" separated),
 * so that lookups and listings need not ask the service again.
 */
public class FileAttributeCache<F extends FileAttribute, I extends FileAttributeIterator>
{
	/** The listing of a folder that does not exist (always empty). */
	public final TempFileList<F> emptyList = new TempFileList<F>();

	/**
	 * Keys sort in String order, so every key below "a/b/" lies in one run directly after that
	 * prefix, which list depends on.
	 */
	private final ConcurrentSkipListMap<String, F> attributes = new ConcurrentSkipListMap<String, F>();

	/** Keeps the attribute of the file or folder at the path (the manager's listings call it). */
	public void add(String path, F attribute)
	{
		attributes.put(normalize(path), attribute);
	}

	public F getFileAttribute(String path) throws CloudException
	{
		return attributes.get(normalize(path));
	}

	/**
	 * The cached entries directly in a folder, in name order (reverse when asked), accepted by the
	 * filter; a name matching the exclusion pattern is left out. Deleted entries are not kept here,
	 * so includeAlmostDeleted changes nothing.
	 */
	public TempFileList<F> list(String dir, boolean reverse, boolean includeAlmostDeleted, String exclusion, FileNameFilter filter)
	{
		String prefix = normalize(dir);
		prefix = prefix.length() == 0 ? "" : prefix + "/";
		List<F> found = new ArrayList<F>();
		for (Map.Entry<String, F> e : attributes.tailMap(prefix).entrySet())
		{
			// Once a key no longer starts with the prefix, no later key in sorted order can, so
			// the walk stops here.
			if (!e.getKey().startsWith(prefix))
			{
				break;
			}
			String name = e.getKey().substring(prefix.length());
			// An empty name is the root's own key "", and a name holding "/" lies deeper: for key
			// "a/b/x/y" under prefix "a/b/" the name "x/y" is skipped.
			if (name.length() == 0 || name.indexOf('/') >= 0)
			{
				continue;
			}
			// The exclusion is a regular expression that must match the whole name, as
			// String.matches requires.
			if ((exclusion != null && name.matches(exclusion)) || (filter != null && !filter.accept(name)))
			{
				continue;
			}
			found.add(e.getValue());
		}
		if (reverse)
		{
			Collections.reverse(found);
		}
		TempFileList<F> list = new TempFileList<F>();
		for (F f : found)
		{
			list.add(f);
		}
		return list;
	}

	public void close()
	{
		attributes.clear();
	}

	private static String normalize(String path)
	{
		// Backslashes become "/" and runs of "/" collapse, then one leading and one trailing "/"
		// go: "\\a//b/" gives "a/b", and null or "/" gives "" (the root).
		String p = path == null ? "" : path.replace('\\', '/').replaceAll("/+", "/");
		if (p.startsWith("/"))
		{
			p = p.substring(1);
		}
		return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}
}

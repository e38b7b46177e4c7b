/*
 * Builds storage keys by joining optional prefix, root path, parent and name with single slashes.
 * Each part is normalized and trimmed, and empty parts are skipped, so no key starts with or
 * doubles a separator at a joint. Subclasses change the result only by overriding the hook
 * methods; resolvePath and getObjectKey are aliases of resolve.
 */
package com.ixdaria.afc.cloud;

/**
 * Turns a parent folder and a name into the object key (or remote path) of a storage:
 * [prefix/][rootPath/]parent/name joined with "/", without a leading "/". Each manager adapts it
 * (compressed names, remote roots, prefixes) by overriding the hooks.
 */
public class CloudPathResolver
{
	protected final CloudManager manager;
	protected final String ownerName;

	public CloudPathResolver(CloudManager manager, String ownerName)
	{
		this.manager = manager;
		this.ownerName = ownerName;
	}

	/**
	 * Backslashes become "/", and leading "/" are dropped.
	 */
	public static String normalize(String path)
	{
		// A null path becomes "", which append then skips.
		if (path == null) {
			return "";
		}
		String p = path.replace('\\', '/');
		int i = 0;
		while (i < p.length() && p.charAt(i) == '/') {
			i++;
		}
		// "\\a\b/" becomes "a/b/": trailing slashes stay here and are trimmed only by append.
		return p.substring(i);
	}

	public static String normalizePath(String path)
	{
		return normalize(path);
	}

	public String resolve(String parent, String name)
	{
		StringBuilder sb = new StringBuilder();
		if (hasPrefix()) {
			append(sb, getPrefix());
		}
		append(sb, getRootPath());
		append(sb, parent);
		// The compressed name replaces the plain one only when isCompressed is true and it is
		// non-null. With no prefix or root, parent "/docs/" and name "f.txt" give "docs/f.txt".
		append(sb, isCompressed() && getCompressedName() != null ? getCompressedName() : name);
		return sb.toString();
	}

	public String resolvePath(String parent, String name)
	{
		return resolve(parent, name);
	}

	public String getObjectKey(String parent, String name)
	{
		return resolve(parent, name);
	}

	private static void append(StringBuilder sb, String part)
	{
		String p = normalize(part);
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		if (p.length() == 0) {
			return;
		}
		// A slash goes in only between parts, so the result never starts with one. Slashes inside
		// a part, as in "a//b", are kept.
		if (sb.length() > 0) {
			sb.append('/');
		}
		sb.append(p);
	}

	public boolean isCompressed()
	{
		return false;
	}

	/**
	 * The stored name to use instead of the plain one when isCompressed.
	 */
	public String getCompressedName()
	{
		return null;
	}

	public boolean isRemote()
	{
		return false;
	}

	/**
	 * The folder every key starts with; none by default (for bucket storages the top dir names
	 * the bucket itself). Managers that keep their files under a folder override it.
	 */
	public String getRootPath()
	{
		return null;
	}

	public boolean hasPrefix()
	{
		return hasRootPrefix();
	}

	public String getPrefix()
	{
		return getRootPrefix();
	}

	/**
	 * Same as hasPrefix/getPrefix, under the names some managers override.
	 */
	public boolean hasRootPrefix()
	{
		// By default this calls getPrefix, which calls getRootPrefix and gets null, so hasPrefix
		// is false and no prefix is added.
		return getPrefix() != null && getPrefix().length() > 0;
	}

	public String getRootPrefix()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return "CloudPathResolver[" + ownerName + "]";
	}
}

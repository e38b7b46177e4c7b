/*
 * Normalizes request paths before they are sent to the server.
 */
package com.ixdaria.alrero;

/**
 * Request paths of the client's web calls.
 */
public final class PathUtil
{
	private PathUtil()
	{
	}

	/**
	 * The path as sent to the server: starting with one '/', with '\' taken as '/' and repeated
	 * slashes joined. An empty path gives "/".
	 */
	public static String resolve(String path)
	{
		String p = (path == null) ? "" : path.trim().replace('\\', '/');
		// For " a\\b//c " the result is "/a/b/c", and "a/" keeps its trailing slash as "/a/".
		p = p.replaceAll("/{2,}", "/");
		return p.startsWith("/") ? p : "/" + p;
	}
}

/*
 * Pairs a restored path with a growable list of its permission entries; callers fill that list
 * through getPermissions, because there is no add method.
 */
package com.ixdaria.obc.core.profile;

/** One entry of a per-set permission profile (a RestoreSet made by name): a path and its permissions. */
public class RestoreSetEntry
{
	private final String path;
	private final java.util.ArrayList permissions = new java.util.ArrayList();

	public RestoreSetEntry(String path)
	{
		this.path = path;
	}

	public final String getPath() { return path; }

	/** PermissionInfo items of this path. */
	public final java.util.ArrayList getPermissions() { return permissions; }
}

/*
 * Holds one account's permission on one restored path as three strings fixed at construction; the
 * getters return them unchanged, and nothing checks for null or empty values.
 */
package com.ixdaria.obc.core.profile;

/** One permission setting of a restored path: the account (or group) name, the path and its permission string. */
public final class PermissionInfo
{
	private final String name;
	private final String path;
	private final String permission;

	public PermissionInfo(String name, String path, String permission)
	{
		this.name = name;
		this.path = path;
		this.permission = permission;
	}

	public String getName() { return name; }

	public String getPath() { return path; }

	public String getPermission() { return permission; }
}

/*
 * Wraps a tenant folder, taking the path and display name from it, and collects the users added to
 * it in order.
 */
package com.ixdaria.obcs;

import com.ixdaria.obx.core.backup.office365.Office365Folder;
import com.ixdaria.obx.core.backup.office365.Office365User;

import java.util.LinkedList;
import java.util.List;

/** A group of users of a Microsoft 365 tenant (its folder) with the users it holds. */
public class UserGroupEntry
{
	private final Office365Folder folder;
	private final List<Office365User> users = new LinkedList<Office365User>();

	public UserGroupEntry(Office365Folder folder)
	{
		this.folder = folder;
	}

	public Office365Folder getFolder()
	{
		return folder;
	}

	public String getPath()
	{
		return folder.getPath();
	}

	public String getName()
	{
		return folder.getDisplayName();
	}

	public void addUser(Office365User user)
	{
		users.add(user);
	}

	public List<Office365User> getUsers()
	{
		// Returns the live list, not a copy. Duplicates added through addUser stay, and changes
		// made through the list show in getUserCount and in the group membership tests.
		return users;
	}

	public int getUserCount()
	{
		return users.size();
	}
}

/*
 * Filled only by Office365BackupManager through the package-private add; the getters hand out the
 * live collections.
 */
package com.ixdaria.obx.core.backup.office365;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The users of a tenant as a source listing reads them: every user, the user accounts that hold
 * a licence, and the users by name.
 */
public class Office365Listing
{
	private final List<Office365User> users = new LinkedList<Office365User>();
	private final List<Office365User> userAccounts = new LinkedList<Office365User>();
	private final Map<String, Office365User> userMap = new LinkedHashMap<String, Office365User>();

	void add(Office365User user)
	{
		users.add(user);
		// The map is keyed by name: a second user with the same name replaces the first in the
		// map, while both stay in users. LinkedHashMap keeps the order of first insertion.
		userMap.put(user.getName(), user);
		if (user.isLicensed()) {
			userAccounts.add(user);
		}
	}

	public List<Office365User> getUsers()
	{
		return users;
	}

	public List<Office365User> getUserAccounts()
	{
		return userAccounts;
	}

	public Map<String, Office365User> getUserMap()
	{
		return userMap;
	}
}

/*
 * Derives selection counts on demand from the stored backup set and the optional tenant lists.
 * Nothing is cached, so each getter recomputes from the set's selected and deselected source
 * paths. Totals start at -1, meaning the list is not known yet: the has*List methods test for
 * that, and the getTotal* methods clamp it to 0. Users differ from the other sections because a
 * user list lets each user be tested individually, including through selected user groups.
 */
package com.ixdaria.obcs;

import com.ixdaria.obx.core.backup.office365.Office365User;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.util.List;

/**
 * What a Microsoft 365 set selects, section by section (users, user groups, groups, sites, public
 * folders): the paths it selects below each section (selection sizes) and, once the tenant's
 * lists are known, how many of their items it selects against their totals. The users counted
 * are the licensed ones when unlicensed users are excluded.
 */
public class SelectionSummary
{
	/**
	 * Section paths are matched with a trailing "/", so "Office 365/Users (Group)/x" never counts
	 * under USERS, whose prefix is "Office 365/Users/".
	 */
	static final String USERS = "Office 365/Users";
	static final String USER_GROUPS = "Office 365/Users (Group)";
	static final String GROUPS = "Office 365/Groups";
	static final String SITES = "Office 365/Site Collections";
	static final String PUBLIC_FOLDERS = "Office 365/Public Folders";

	private BackupSet set;
	private List<Office365User> users;
	private List<UserGroupEntry> userGroups;
	private List<Office365User> userAccounts;
	private int totalGroupCount = -1;
	private int totalSiteCount = -1;
	private int totalPublicFolderCount = -1;
	private boolean unlicensedUserExcluded;

	public SelectionSummary(BackupSet set)
	{
		this.set = set;
	}

	/** Counts the selections of the set (none for null). */
	public void load(BackupSet set)
	{
		// Only the reference is stored; counts are taken when the getters run.
		this.set = set;
	}

	public void setUsers(List<Office365User> users, List<UserGroupEntry> userGroups, List<Office365User> userAccounts)
	{
		this.users = users;
		this.userGroups = userGroups;
		this.userAccounts = userAccounts;
	}

	public List<Office365User> getUsers()
	{
		// The licensed list replaces the full list only when exclusion is on and that list was
		// supplied.
		return unlicensedUserExcluded && userAccounts != null ? userAccounts : users;
	}

	public void setTotalGroupCount(int n)
	{
		totalGroupCount = n;
	}

	public void setTotalSiteCount(int n)
	{
		totalSiteCount = n;
	}

	public void setTotalPublicFolderCount(int n)
	{
		totalPublicFolderCount = n;
	}

	public void setUnlicensedUserExcluded(boolean excluded)
	{
		unlicensedUserExcluded = excluded;
	}

	/** The number of paths the set selects strictly below the section. */
	private int selectionSize(String section)
	{
		return set == null ? 0 : countBelow(set.getSelectedSources(), section);
	}

	/** The number of the paths that lie strictly below the section. */
	private static int countBelow(List<?> paths, String section)
	{
		int n = 0;
		for (Object o : paths) {
			// Entries are taken as path strings. A path equal to the section itself is not below
			// it and is not counted.
			if (((String) o).startsWith(section + "/")) {
				n++;
			}
		}
		return n;
	}

	/** Items of a section with the given total: all but the deselected ones when the section is selected whole. */
	private int selectedCount(String section, int total)
	{
		if (set == null) {
			return 0;
		}
		if (!set.isSelected(section)) {
			return selectionSize(section);
		}
		// A section selected whole counts every item except the deselected paths below it, floored
		// at 0. A total of 10 with 3 deselected gives 7; with 12 deselected it gives 0. Until the
		// total is known it is 0, so the result is 0.
		return Math.max(0, total - countBelow(set.getDeselectedSources(), section));
	}

	public boolean hasUserList()
	{
		return getUsers() != null;
	}

	public int getTotalUserCount()
	{
		return hasUserList() ? getUsers().size() : 0;
	}

	/** The users selected: by their own path or by a selected user group that holds them. */
	public int getSelectedUserCount()
	{
		if (!hasUserList()) {
			// Without a user list, only the selected paths below USERS can be counted.
			return selectionSize(USERS);
		}
		int n = 0;
		for (Office365User u : getUsers()) {
			// Each user counts at most once, even when both its own path and a group holding it
			// are selected. Checking set first keeps inSelectedGroup from reading a null set.
			if (set != null && (set.isSelected(USERS + "/" + u.getName()) || inSelectedGroup(u))) {
				n++;
			}
		}
		return n;
	}

	private boolean inSelectedGroup(Office365User user)
	{
		if (userGroups != null) {
			for (UserGroupEntry g : userGroups) {
				// Membership uses the group list's contains, so it depends on Office365User
				// equality.
				if (set.isSelected(g.getPath()) && g.getUsers().contains(user)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasSelectedUsers()
	{
		return getSelectedUserCount() > 0;
	}

	public boolean hasSelectedUserGroups()
	{
		return selectionSize(USER_GROUPS) > 0;
	}

	public int getUserSelectionSize()
	{
		// Sums the selected paths under users and under user groups; a user reached both ways
		// counts twice here.
		return selectionSize(USERS) + selectionSize(USER_GROUPS);
	}

	public boolean hasGroupList()
	{
		return totalGroupCount >= 0;
	}

	public int getTotalGroupCount()
	{
		return Math.max(0, totalGroupCount);
	}

	public int getSelectedGroupCount()
	{
		return selectedCount(GROUPS, getTotalGroupCount());
	}

	public boolean hasSelectedGroups()
	{
		return getSelectedGroupCount() > 0;
	}

	public int getGroupSelectionSize()
	{
		return selectionSize(GROUPS);
	}

	public boolean hasSiteList()
	{
		return totalSiteCount >= 0;
	}

	public int getTotalSiteCount()
	{
		return Math.max(0, totalSiteCount);
	}

	public int getSelectedSiteCount()
	{
		return selectedCount(SITES, getTotalSiteCount());
	}

	public int getSiteSelectionSize()
	{
		return selectionSize(SITES);
	}

	public boolean hasPublicFolderList()
	{
		return totalPublicFolderCount >= 0;
	}

	public int getTotalPublicFolderCount()
	{
		return Math.max(0, totalPublicFolderCount);
	}

	public int getSelectedPublicFolderCount()
	{
		return selectedCount(PUBLIC_FOLDERS, getTotalPublicFolderCount());
	}

	public int getPublicFolderSelectionSize()
	{
		return selectionSize(PUBLIC_FOLDERS);
	}
}

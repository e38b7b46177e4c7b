/*
 * Fills the selection entries of the Office 365 Users node from a user list, either handed over by
 * setUserData or fetched from the backup manager on the first load. loadData keys each entry by
 * the path "Office 365/Users/<name>" with the label "display name (name)". It takes the
 * licensed-account list instead of all users when setUnlicensedExcluded was set. The exclusion
 * flag, and any lists fetched here, are also reported to the shared selection summary.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cloud.office365.Constant$Office365DummyFolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obcs.SelectionSummary;
import com.ixdaria.obcs.UserGroupEntry;
import com.ixdaria.obx.core.backup.office365.Office365BackupManager;
import com.ixdaria.obx.core.backup.office365.Office365Listing;
import com.ixdaria.obx.core.backup.office365.Office365User;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.Component;
import java.util.List;

/**
 * Picks the users (their mailboxes and data) a Microsoft 365 set backs up: every user of the
 * tenant, or only the licensed ones when unlicensed users are excluded.
 */
public class JBSetOffice365UsersSelectionPanel extends JBSetOffice365ItemsSelectionPanel
{
	/**
	 * All users of the tenant; while it is null, loadData fetches the lists itself.
	 */
	private List<Office365User> users;
	private List<UserGroupEntry> userGroups;
	/**
	 * The licensed accounts, listed instead of users while unlicensed users are excluded.
	 */
	private List<Office365User> userAccounts;
	private boolean unlicensedExcluded;

	public JBSetOffice365UsersSelectionPanel(AppFrame uiContext, Component dialogOwner, BackupSet workingSet, SelectionSummary summary,
		Office365BackupManager backupManager, SourceSelectionListener listener)
	{
		super(uiContext, dialogOwner, workingSet, summary, backupManager, listener, "Office 365/Users", Constant$Office365DummyFolder.USERS);
	}

	/** The users as the source page listed them (null: loadData lists them). */
	public void setUserData(List<Office365User> users, List<UserGroupEntry> userGroups, List<Office365User> userAccounts)
	{
		this.users = users;
		this.userGroups = userGroups;
		this.userAccounts = userAccounts;
	}

	public void setUnlicensedExcluded(boolean excluded)
	{
		unlicensedExcluded = excluded;
	}

	@Override
	public void loadData() throws Exception
	{
		// Lists are fetched only once: after the first load, or after setUserData with non-null
		// users, later loads reuse the held lists, and the summary hears only of lists fetched
		// here.
		if (users == null) {
			Office365Listing listing = backupManager.getUserListing("Office 365/Users");
			users = listing.getUsers();
			userAccounts = listing.getUserAccounts();
			selectionSummary.setUsers(users, userGroups, userAccounts);
		}
		selectionSummary.setUnlicensedUserExcluded(unlicensedExcluded);
		// Cleared first so entries from an earlier load, such as all users before unlicensed ones
		// were excluded, do not linger.
		entries.clear();
		for (Office365User u : unlicensedExcluded ? userAccounts : users) {
			// Example: a user named "ann" shown as "Ann" becomes key "Office 365/Users/ann" with
			// label "Ann (ann)".
			entries.put("Office 365/Users/" + u.getName(), u.getDisplayName() + " (" + u.getName() + ")");
		}
	}
}

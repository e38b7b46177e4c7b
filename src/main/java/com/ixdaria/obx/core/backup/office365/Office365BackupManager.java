/*
 * Reads the tenant through the GraphService of one ExchangeOnlineManager made at construction.
 * getUserListing follows the user pages into an Office365Listing. getChildFolders and
 * getSiteCollections turn groups and sites into Office365Folder entries under the given folder's
 * path. getGroupMembers finds a group by name and collects its member pages. Every call asks Graph
 * again, nothing is cached between calls, and results are gathered in full before an iterator over
 * them is returned.
 */
package com.ixdaria.obx.core.backup.office365;

import com.ixdaria.afc.cloud.CloudAccount;
import com.ixdaria.afc.cloud.CloudContext;
import com.ixdaria.afc.cloud.microsoft.graph.resource.Group;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListUsersResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.Site;
import com.ixdaria.afc.cloud.microsoft.graph.resource.User;
import com.ixdaria.afc.cloud.office365.Constant$Office365DummyFolder;
import com.ixdaria.afc.cloud.office365.Office365Exception;
import com.ixdaria.afc.cloud.office365.exchange.ExchangeOnlineManager;
import com.ixdaria.afc.cloud.office365.exchange.GraphService;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.io.FileOperations;
import com.ixdaria.afc.util.ThreadLimiter;
import com.ixdaria.obx.core.backup.file.BackupManager;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The backup manager of a Microsoft 365 set as its source pages read it, over Microsoft Graph with
 * the set's account: the users of the tenant with their licences, its groups and their members,
 * and its site collections. Public folders are not listed by Graph (the listing is empty).
 */
public class Office365BackupManager implements BackupManager, IOffice365Constants
{
	private final ExchangeOnlineManager manager;

	public Office365BackupManager(CloudAccount account)
	{
		// No proxy settings are passed, only a ThreadLimiter of 4; this one manager serves every
		// call on the object.
		manager = new ExchangeOnlineManager(account, (ProxySettings) null, new ThreadLimiter(4), new CloudContext(), new FileOperations(), false);
	}

	/** Graph serves Teams (channels and chats) in every cloud this client reaches. */
	public boolean isTeamsSupported()
	{
		return true;
	}

	public boolean isTeamsChatSupported()
	{
		return isTeamsSupported();
	}

	public Office365Listing getUserListing(String path) throws Office365Exception, RestClientException
	{
		GraphService graph = manager.getGraphService();
		Office365Listing listing = new Office365Listing();
		// The first page comes from fetchNextPageOfUsers with no link; later pages come from the
		// previous page's next link, until a page has none. A page whose value is null adds no
		// users, but its link is still followed.
		ListUsersResponse page = graph.fetchNextPageOfUsers(null);
		while (page != null) {
			if (page.getValue() != null) {
				for (User user : page.getValue()) {
					listing.add(toOffice365User(user));
				}
			}
			page = page.getNextLink() != null ? graph.listNextPageOfUsers(page.getNextLink()) : null;
		}
		return listing;
	}

	/** The groups under a groups folder (the tenant's Microsoft 365 groups), the sites under the site collections. */
	public Iterator<Office365Folder> getChildFolders(Office365Folder folder) throws Office365Exception, RestClientException
	{
		// Site collections are listed directly; for any type other than GROUPS or SITE_COLLECTIONS
		// the iterator is empty.
		if (folder.getType() == Constant$Office365DummyFolder.SITE_COLLECTIONS) {
			return getSiteCollections(folder);
		}
		List<Office365Folder> list = new LinkedList<Office365Folder>();
		if (folder.getType() == Constant$Office365DummyFolder.GROUPS) {
			Iterator<Group> it = manager.getGraphService().iterateUnifiedGroups();
			while (it.hasNext()) {
				Group g = it.next();
				// Name and shown name are both the group's display name, so two groups with one
				// display name get the same path; each keeps its own Graph id.
				Office365Folder f = new Office365Folder(folder.getPath() + "/" + g.getDisplayName(), g.getDisplayName(), g.getDisplayName(),
					Constant$Office365DummyFolder.GROUPS, false);
				f.setId(g.getId());
				list.add(f);
			}
		}
		return list.iterator();
	}

	/** The members of the group whose folder path is given (its last name is the group's name); none for an unknown group. */
	public Iterator<User> getGroupMembers(String path) throws Office365Exception, RestClientException
	{
		// Example: "Office 365/Groups/Sales" gives "Sales"; a path without "/" is used whole,
		// since lastIndexOf gives -1.
		String name = path.substring(path.lastIndexOf('/') + 1);
		GraphService graph = manager.getGraphService();
		Iterator<Group> it = graph.iterateUnifiedGroups();
		while (it.hasNext()) {
			Group g = it.next();
			// The first group whose display name equals the name exactly wins; its members are
			// then read page by page, as the users are, and later groups are not looked at.
			if (name.equals(g.getDisplayName())) {
				List<User> members = new LinkedList<User>();
				ListUsersResponse page = graph.listGroupMembersPage(g.getId());
				while (page != null) {
					if (page.getValue() != null) {
						members.addAll(page.getValue());
					}
					page = page.getNextLink() != null ? graph.listNextPageOfUsers(page.getNextLink()) : null;
				}
				return members.iterator();
			}
		}
		return Collections.<User>emptyIterator();
	}

	public Iterator<Office365Folder> getSiteCollections(Office365Folder folder) throws Office365Exception, RestClientException
	{
		List<Office365Folder> list = new LinkedList<Office365Folder>();
		for (Site site : manager.getGraphService().listSiteCollections()) {
			// A site without a name falls back to its display name, which then forms both the
			// path's last part and the folder name.
			String name = site.getName() != null ? site.getName() : site.getDisplayName();
			Office365Folder f = new Office365Folder(folder.getPath() + "/" + name, name, site.getDisplayName(), Constant$Office365DummyFolder.SITE_COLLECTIONS, false);
			f.setId(site.getId());
			list.add(f);
		}
		return list.iterator();
	}

	/** The user as a source: named by its principal name, licensed when it holds a licence. */
	public static Office365User toOffice365User(User user)
	{
		// A null or empty licence list makes the user unlicensed; the principal name becomes the
		// key Office365Listing maps users by.
		return new Office365User(user.getId(), user.getUserPrincipalName(), user.getDisplayName(),
			user.getAssignedLicenses() != null && !user.getAssignedLicenses().isEmpty());
	}
}

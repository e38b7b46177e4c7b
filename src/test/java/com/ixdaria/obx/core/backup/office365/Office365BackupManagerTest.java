/*
 * Starts a GraphDriveStub HTTP server and points Office365Manager at it through two system
 * properties, then seeds two users, a group with one member and a site. Tests read that tenant
 * through an Office365BackupManager built from a CloudAccount holding the admin login and a chosen
 * password. The properties are set before any manager exists and cleared after each test, so later
 * tests do not inherit them.
 */
package com.ixdaria.obx.core.backup.office365;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.cloud.CloudAccount;
import com.ixdaria.afc.cloud.microsoft.graph.resource.User;
import com.ixdaria.afc.cloud.office365.Constant$Office365DummyFolder;
import com.ixdaria.afc.cloud.office365.Office365Exception;
import com.ixdaria.afc.cloud.office365.Office365Manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GraphDriveStub;

/**
 * The tenant as the Microsoft 365 source pages read it through the set's account (Graph
 * stand-in): users with their licences, a group's members, the site collections; a wrong password
 * is refused with the sign-in's reason.
 */
class Office365BackupManagerTest
{
	@TempDir
	File dir;

	/**
	 * One server per test, started in start() and stopped in stop().
	 */
	private GraphDriveStub graph;

	@BeforeEach
	void start() throws Exception
	{
		graph = new GraphDriveStub(new File(dir, "graph"));
		graph.start();
		System.setProperty(Office365Manager.SERVICE_URL_PROPERTY, graph.getServiceUrl());
		System.setProperty(Office365Manager.TOKEN_URL_PROPERTY, graph.getTokenUrl());
		// Only this user, the one added with true, is expected in getUserAccounts below; getUsers
		// returns both.
		graph.addUser("admin@contoso.com", "Admin", "pw", true);
		graph.addUser("bob@contoso.com", "Bob", "b1", false);
		graph.addGroup("g1", "Sales", false);
		graph.addMember("g1", "bob@contoso.com");
		graph.addSite("hr");
	}

	@AfterEach
	void stop()
	{
		graph.stop();
		System.clearProperty(Office365Manager.SERVICE_URL_PROPERTY);
		System.clearProperty(Office365Manager.TOKEN_URL_PROPERTY);
	}

	private static Office365BackupManager manager(String password)
	{
		// Same login for every test; only the password varies, to test sign-in failure.
		return new Office365BackupManager(new CloudAccount("set1", "admin@contoso.com", password, null, null, null, "contoso.com", "", "", "contoso.com",
			null, null, null, null, 0L, 0L));
	}

	private static <T> List<T> list(Iterator<T> it)
	{
		List<T> l = new ArrayList<T>();
		// Drains the iterator into a list so results can be compared with List.of.
		it.forEachRemaining(l::add);
		return l;
	}

	@Test
	void readsTheTenant() throws Exception
	{
		Office365BackupManager m = manager("pw");
		Office365Listing listing = m.getUserListing("Office 365/Users");
		assertEquals(2, listing.getUsers().size());
		assertEquals(List.of("admin@contoso.com"), listing.getUserAccounts().stream().map(Office365User::getName).toList());

		// Groups are read as children of the Groups dummy folder, and the path uses the display
		// name Sales, not the id g1.
		List<Office365Folder> groups = list(m.getChildFolders(new Office365Folder("Office 365/Groups", "Groups", "Groups", Constant$Office365DummyFolder.GROUPS, true)));
		assertEquals("Office 365/Groups/Sales", groups.get(0).getPath());
		// Members are looked up by the group's folder path.
		assertEquals(List.of("bob@contoso.com"), list(m.getGroupMembers(groups.get(0).getPath())).stream().map(User::getUserPrincipalName).toList());
		assertEquals(List.of("Office 365/Site Collections/hr"), list(m.getSiteCollections(new Office365Folder("Office 365/Site Collections", "", "",
			Constant$Office365DummyFolder.SITE_COLLECTIONS, true))).stream().map(Office365Folder::getPath).toList());
	}

	@Test
	void wrongPasswordIsRefused()
	{
		Office365Exception e = assertThrows(Office365Exception.class, () -> manager("nope").getUserListing("Office 365/Users"));
		// The exception message must carry the sign-in's error code, not just a generic failure.
		assertTrue(e.getMessage().contains("AADSTS50126"), e.getMessage());
	}
}

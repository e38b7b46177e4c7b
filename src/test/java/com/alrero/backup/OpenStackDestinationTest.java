/*
 * Exercises the OpenStack Swift destination against SwiftStub, a Keystone v2.0 and Swift server
 * started fresh for each test over a temporary storage folder in which each container is a folder.
 * The tests go through a CloudManager built by the factory, through OpenStackManager and
 * RackspaceManager to check that a failed login keeps the container, through a backup set's
 * settings parsed from XML, and through the REST client in com.alrero.backupcmd. Each test checks
 * writes, listings, reads and deletes by comparing bytes and names.
 */
package com.alrero.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SwiftStub;

/**
 * The OpenStack Swift destination against the local stand-in (stubs.SwiftStub: Keystone v2.0 and
 * Swift): a round trip through the manager CloudManager builds, and a refused password; the
 * Rackspace destination of a backup set's settings through the same stand-in (its identity
 * service set by com.ixdaria.afc.cloud.rackspace.identityUrl); and the same calls through the Swift
 * REST client (com.alrero.backupcmd.OpenStackStorageService over OpenStackCredentials).
 */
class OpenStackDestinationTest
{
	@TempDir
	File tmp;

	private SwiftStub server;

	@BeforeEach
	void startServer() throws Exception
	{
		// The container folder is created before the server starts, so backup-container exists
		// when the access info below names it.
		File storage = new File(tmp, "storage");
		new File(storage, "backup-container").mkdirs();
		// Port 0 is passed here, and the tests read the real port back with getPort.
		server = new SwiftStub(0, storage, "backup", "s3cret", "tenant-1", "demo");
		server.start();
	}

	@AfterEach
	void stopServer()
	{
		server.stop();
	}

	private CloudManager open(String password) throws Exception
	{
		// The factory picks the manager from the type of the access info. A wrong password already
		// fails in this call, as refusesAWrongPassword shows, so the login happens while the
		// manager is built.
		return CloudManager.createCloudManager(new OpenStackAccessInfo("127.0.0.1", server.getPort(), "backup", password, "tenant-1", "RegionOne", false, "backup-container", null, null), new File(tmp, "work"), new CloudSettings(), null);
	}

	@Test
	void storesListsReadsBackAndDeletes() throws Exception
	{
		CloudManager cm = open("s3cret");
		// An OpenStackAccessInfo yields an OpenStackStorage.
		assertEquals(com.ixdaria.afc.cloud.openstack.OpenStackStorage.class, cm.getClass());
		assertTrue(cm.mkdirs("set1"));
		// The fixed seed keeps these 300,000 bytes the same on every run.
		byte[] data = new byte[300_000];
		new Random(9).nextBytes(data);
		try (OutputStream os = cm.getOutputStream("set1", "a.bin")) {
			os.write(data);
		}
		assertTrue(cm.exists("set1", "a.bin"));
		try (InputStream is = cm.getInputStream("set1", "a.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
		List<String> names = new ArrayList<String>();
		// Only a.bin is expected under set1.
		FolderIterator<FileAttribute> it = cm.list("set1", false, false);
		while (it.hasNext()) names.add(it.next().getName());
		assertEquals(List.of("a.bin"), names);
		assertTrue(cm.delete("set1", "a.bin"));
		assertFalse(cm.exists("set1", "a.bin"));
		cm.close();
	}

	@Test
	void findsAnEntryByItsWholeNameAndRenamesIt() throws Exception
	{
		CloudManager cm = open("s3cret");
		// The names share prefixes (a.bin with a, and docs.zip and docs/x.bin with docs), and one
		// name holds a percent sign and a space, so the test covers exact matching and name
		// encoding.
		for (String[] e : new String[][] { { "set1", "a.bin" }, { "set1", "docs.zip" }, { "set1/docs", "x.bin" }, { "set1", "100% sure.bin" } })
			try (OutputStream os = cm.getOutputStream(e[0], e[1])) {
				// write(int) stores one byte, the name's length, so after the rename b.bin must
				// hold 13, the length of the old name.
				os.write(e[1].length());
			}
		// a.bin exists, but a lookup of a must match the whole name, not a prefix.
		assertFalse(cm.exists("set1", "a"));
		// docs is a folder because of docs/x.bin, even though docs.zip shares its start.
		assertTrue(cm.isDirectory("set1", "docs"));
		assertTrue(cm.renameTo("set1", "100% sure.bin", "set1", "b.bin"));
		assertFalse(cm.exists("set1", "100% sure.bin"));
		try (InputStream is = cm.getInputStream("set1", "b.bin")) {
			assertArrayEquals(new byte[] { 13 }, is.readAllBytes());
		}
		cm.close();
	}

	@Test
	void keepsItsContainerWhenALoginFails() throws Exception
	{
		OpenStackAccessInfo info = new OpenStackAccessInfo("127.0.0.1", server.getPort(), "backup", "s3cret", "tenant-1", "RegionOne", false, "backup-container", null, null);
		// The manager is built directly rather than through the factory, so the login can be
		// driven by hand below.
		OpenStackManager cm = new OpenStackManager(info, new File(tmp, "work"), null, new CloudSettings(), null);
		int port = server.getPort();
		server.stop();
		// With the server down, login throws CloudException.
		assertThrows(CloudException.class, cm::login);
		// The same port and storage bring the manager back to the same server and data.
		server = new SwiftStub(port, new File(tmp, "storage"), "backup", "s3cret", "tenant-1", "demo");
		server.start();
		cm.login();
		// The container set at construction survives the failed login.
		assertEquals("backup-container", cm.getTopDir());
		cm.close();
	}

	@Test
	void refusesAWrongPassword()
	{
		assertThrows(CloudException.class, () -> open("wrong"));
	}

	@Test
	void rackspaceDestinationOfABackupSetStoresAndReadsBack() throws Exception
	{
		// The server's region is set to DFW, the region the destination below names.
		server.setRegion("DFW");
		// The identity service for RackspaceManager comes from this system property, here pointed
		// at the local server's token path.
		System.setProperty("com.ixdaria.afc.cloud.rackspace.identityUrl", "http://127.0.0.1:" + server.getPort() + "/v2.0/tokens");
		// Template for one Value element, filled with the name, type and data of each triple
		// below.
		String v = "<Value name=\"%s\" type=\"%s\" data=\"%s\" />";
		StringBuilder xml = new StringBuilder("<Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\">");
		for (String[] e : new String[][] { { "id", "string", "11" }, { "name", "string", "Documents" }, { "transfer-size", "long", "-1" }, { "win-follow-link", "boolean", "false" },
				{ "type", "string", "FILE" }, { "working-dir", "string", tmp.getPath() }, { "log-retention-days", "integer", "7" }, { "lan-domain", "string", "" }, { "lan-username", "string", "" },
				{ "lan-password", "string", "" }, { "shadow-copy-enabled", "boolean", "false" }, { "log-out-type", "string", "" }, { "delete-temp-file", "boolean", "true" },
				{ "bset-upload-permission", "boolean", "false" }, { "compress-type", "string", "GzipDefaultCompression" }, { "last-delta-merge", "long", "0" }, { "is-delete", "boolean", "false" } })
			xml.append(String.format(v, (Object[]) e));
		xml.append("<Key name=\"com.ixdaria.obx.cxp.cloud.DestinationSettings\"><Key name=\"com.ixdaria.obx.cxp.cloud.RackspaceDestination\" allow-multiple=\"Y\">");
		for (String[] e : new String[][] { { "id", "string", "12" }, { "name", "string", "Rackspace" }, { "top-dir", "string", "rs-container" }, { "is-using-proxy", "boolean", "false" },
				{ "user-name", "string", "backup" }, { "api-key", "string", "s3cret" }, { "tenant-id", "string", "" }, { "region", "string", "DFW" } })
			xml.append(String.format(v, (Object[]) e));
		xml.append("</Key></Key></Key>");
		// JDOM parses the XML, and Key.fromElement turns the root Key element into the BackupSet.
		BackupSet set = (BackupSet) Key.fromElement(new SAXBuilder().build(new StringReader(xml.toString())).getRootElement());
		// openDestination picks the destination with id 12, the one built above.
		CloudManager cm = CloudManager.createCloudManager(BackupSetType.load(null, set).openDestination("12"), new File(tmp, "work"), new CloudSettings(), null);
		assertEquals(RackspaceManager.class, cm.getClass());
		// Opening the destination created its top-dir container, rs-container, on the server.
		assertTrue(new File(tmp, "storage/rs-container").isDirectory());
		byte[] data = new byte[200_000];
		new Random(5).nextBytes(data);
		try (OutputStream os = cm.getOutputStream("set1", "b.bin")) {
			os.write(data);
		}
		try (InputStream is = cm.getInputStream("set1", "b.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
		FolderIterator<FileAttribute> it = cm.list("set1", false, false);
		assertTrue(it.hasNext());
		assertEquals("b.bin", it.next().getName());
		assertFalse(it.hasNext());
		assertTrue(cm.delete("set1", "b.bin"));

		// a login that fails once (the identity service not found) keeps the container for the next login
		System.setProperty("com.ixdaria.afc.cloud.rackspace.identityUrl", "http://127.0.0.1:" + server.getPort() + "/v2.0/missing");
		assertThrows(CloudException.class, ((RackspaceManager) cm)::login);
		System.setProperty("com.ixdaria.afc.cloud.rackspace.identityUrl", "http://127.0.0.1:" + server.getPort() + "/v2.0/tokens");
		((RackspaceManager) cm).login();
		try (OutputStream os = cm.getOutputStream("set1", "c.bin")) {
			os.write(data);
		}
		// The object name set1/c.bin is stored as one file in the container folder, with its slash
		// encoded as %2F.
		assertTrue(new File(tmp, "storage/rs-container/set1%2Fc.bin").isFile());
		cm.close();
		// Clearing the property keeps it from reaching later tests.
		System.clearProperty("com.ixdaria.afc.cloud.rackspace.identityUrl");
	}

	@Test
	void restClientLogsInStoresListsReadsBackAndDeletes() throws Exception
	{
		OpenStackAccessInfo info = new OpenStackAccessInfo("127.0.0.1", server.getPort(), "backup", "s3cret", "tenant-1", "RegionOne", false, "backup-container", null);
		// The credentials get the token URL directly instead of taking it from the access info.
		com.alrero.backupcmd.OpenStackCredentials login = new com.alrero.backupcmd.OpenStackCredentials(info, new URL("http://127.0.0.1:" + server.getPort() + "/v2.0/tokens"));
		com.alrero.backupcmd.OpenStackStorageService swift = new com.alrero.backupcmd.OpenStackStorageService(login, info);
		// After getUserData the account name is AUTH_ followed by the tenant id, which the next
		// line checks.
		swift.getUserData();
		assertEquals("AUTH_tenant-1", login.getAccountName());
		byte[] data = new byte[150_000];
		new Random(3).nextBytes(data);
		// Three objects are uploaded: one with a space in its name, one a level deeper under set1,
		// and one under another prefix.
		swift.uploadFile("backup-container", "set1/a b.bin", new ByteArrayInputStream(data));
		swift.uploadFile("backup-container", "set1/sub/c.bin", new ByteArrayInputStream(new byte[] { 1 }));
		swift.uploadFile("backup-container", "set2/d.bin", new ByteArrayInputStream(new byte[] { 2 }));
		List<String> names = new ArrayList<String>();
		// Listing set1 should give only its direct entries: a b.bin with its size and sub as a
		// folder, with nothing from set2 and not c.bin itself.
		for (Object o : swift.listObjectPage("backup-container", "set1", null).getItems()) {
			com.alrero.backupcmd.FileEntry e = (com.alrero.backupcmd.FileEntry) o;
			names.add(e.getName() + (e.isFolder() ? "/" : ":" + e.getSize()));
		}
		assertEquals(List.of("a b.bin:150000", "sub/"), names);
		try (InputStream is = swift.getDownloadInputStream("backup-container", "set1/a b.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
		assertTrue(swift.deleteStorageObject("backup-container", "set1/a b.bin", false));
		// getObjectDetails returns null for a missing object, while a download of the same object
		// below throws RestServiceException.
		assertNull(swift.getObjectDetails("backup-container", "set1", "a b.bin"));
		assertThrows(com.alrero.backupcmd.RestServiceException.class, () -> swift.getDownloadInputStream("backup-container", "set1/a b.bin"));
	}
}

/*
 * Starts a GraphDriveStub in a temporary folder, points Office365Manager's service and token URL
 * system properties at it before each test, and clears them afterwards. Each manager is built as a
 * backup set builds it: XML destination settings are parsed into a Key, the OneDrive for Business
 * destination is found by id, and its access info goes to CloudManager.createCloudManager. The
 * tests write in 5000-byte slices, list, read back and delete, and check that a revoked refresh
 * token makes the first call fail with a CloudException.
 */
package com.ixdaria.afc.cloud.office365;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.OneDrive4BizDestination;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Random;
import java.util.TreeMap;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GraphDriveStub;

/**
 * OneDrive for Business round trip, the manager built by CloudManager.createCloudManager from a
 * backup set's destination settings, against the Graph stand-in: a small stream uploaded in one request, a stream larger than the memory limit spilled
 * and sent through an upload session in chunks, listing (encoded names decoded), byte-identical
 * download, delete, and a revoked token refused.
 */
class Office365ManagerTest
{
	@TempDir
	File dir;

	private GraphDriveStub graph;

	@BeforeEach
	void start() throws IOException
	{
		graph = new GraphDriveStub(new File(dir, "graph"));
		graph.start();
		// Set after start() and cleared in stop(), so each test's manager reaches its own running
		// stub and no later test sees these URLs.
		System.setProperty(Office365Manager.SERVICE_URL_PROPERTY, graph.getServiceUrl());
		System.setProperty(Office365Manager.TOKEN_URL_PROPERTY, graph.getTokenUrl());
	}

	@AfterEach
	void stop()
	{
		graph.stop();
		System.clearProperty(Office365Manager.SERVICE_URL_PROPERTY);
		System.clearProperty(Office365Manager.TOKEN_URL_PROPERTY);
	}

	/**
	 * The manager as a backup set builds it: its OneDrive for Business destination read from the
	 * set's destination settings, the access info from the destination, the manager from the
	 * access info. The settings naming the stand-in's URLs are set around each test.
	 */
	private CloudManager manager(String refreshToken) throws Exception
	{
		// Only the refresh token varies: a token the stub issued gives a working manager, and a
		// revoked one makes the first call fail.
		String xml = "<Key name=\"com.ixdaria.obx.cxp.cloud.DestinationSettings\"><Key name=\"com.ixdaria.obx.cxp.cloud.OneDrive4BizDestination\" allow-multiple=\"Y\">"
			+ "<Value name=\"id\" type=\"string\" data=\"1700000000004\" /><Value name=\"name\" type=\"string\" data=\"OneDrive\" />"
			+ "<Value name=\"top-dir\" type=\"string\" data=\"Backup\" /><Value name=\"is-using-proxy\" type=\"boolean\" data=\"false\" />"
			+ "<Value name=\"user-id\" type=\"string\" data=\"user@example.com\" /><Value name=\"user-display-name\" type=\"string\" data=\"User\" />"
			+ "<Value name=\"refresh-token\" type=\"string\" data=\"" + refreshToken + "\" /><Value name=\"location\" type=\"string\" data=\"\" /></Key></Key>";
		DestinationSettings settings = (DestinationSettings) Key.fromElement(new SAXBuilder().build(new StringReader(xml)).getRootElement());
		// The id matches the id value in the XML; with any other id the lookup finds nothing and
		// the instance check fails.
		AbstractDestination destination = settings.findDestination("1700000000004");
		assertTrue(destination instanceof OneDrive4BizDestination);
		IAccessInfo ai = destination.createAccessInfo("", null);
		// The work folder under dir is where the manager may spill large streams before sending
		// them.
		return CloudManager.createCloudManager(ai, new File(dir, "work"), new CloudSettings(), null);
	}

	private static byte[] bytes(int n, long seed)
	{
		byte[] b = new byte[n];
		// A fixed seed gives the same bytes on every run, so the read-back comparison is
		// reproducible.
		new Random(seed).nextBytes(b);
		return b;
	}

	private static void write(CloudManager cm, String parent, String name, byte[] data) throws IOException
	{
		OutputStream os = cm.getOutputStream(parent, name);
		// Writes in slices of at most 5000 bytes. For example, 71683 bytes go as 14 slices of 5000
		// and one of 1683, so the stream must join many small writes.
		for (int i = 0; i < data.length; i += 5000) {
			os.write(data, i, Math.min(5000, data.length - i));
		}
		os.close();
	}

	private static byte[] read(CloudManager cm, String parent, String name) throws IOException
	{
		InputStream in = cm.getInputStream(parent, name);
		try {
			// Reads the whole object into memory, and the finally block closes the stream even if
			// reading fails.
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	void roundTrip() throws Exception
	{
		CloudManager cm = manager(graph.issueRefreshToken());
		assertTrue(cm instanceof Office365Manager);

		// 71683 bytes go up in a single request, so the stub counts no upload session chunks.
		byte[] small = bytes(70 * 1024 + 3, 1);
		write(cm, "pc1/files", "small.bin", small);
		assertEquals(0, graph.sessionChunks);

		// above 2^maxMemoryBits (spilled to a temp file) and above the one-request limit
		byte[] large = bytes(2 * com.alrero.cbs.CloudClient.UPLOAD_CHUNK + 77, 2);
		// 2 * UPLOAD_CHUNK + 77 bytes split into two full chunks and one of 77, which gives the 3
		// session chunks the stub counts.
		write(cm, "pc1/files", "large.bin", large);
		assertEquals(3, graph.sessionChunks);

		TreeMap<String, Long> listed = new TreeMap<String, Long>();
		FolderIterator<FileAttribute> it = cm.list("pc1/files", false, false);
		while (it.hasNext()) {
			FileAttribute a = it.next();
			listed.put(a.getName(), a.getSize());
		}
		assertEquals(2, listed.size());
		// Listed sizes must equal the byte counts written, so neither upload path pads or
		// truncates the data.
		assertEquals(Long.valueOf(small.length), listed.get("small.bin"));
		assertEquals(Long.valueOf(large.length), listed.get("large.bin"));

		assertArrayEquals(small, read(cm, "pc1/files", "small.bin"));
		assertArrayEquals(large, read(cm, "pc1/files", "large.bin"));

		// Deleting one file leaves the other in place, and exists checks each by name.
		assertTrue(cm.delete("pc1/files", "small.bin"));
		assertFalse(cm.exists("pc1/files", "small.bin"));
		assertTrue(cm.exists("pc1/files", "large.bin"));
	}

	@Test
	void listingDecodesNames() throws Exception
	{
		CloudManager cm = manager(graph.issueRefreshToken());
		// The stored name carries two hex fields before .gz. Listing strips them, and the
		// assertions show them read back as size 0x1f4 and last-modified 0x18c.
		write(cm, "pc1", "doc.txt.1f4.18c.gz", new byte[20]);
		assertTrue(cm.mkdirs("pc1/sub"));

		TreeMap<String, FileAttribute> listed = new TreeMap<String, FileAttribute>();
		// This listing, with its first flag true, returns both the file and the sub folder.
		FolderIterator<FileAttribute> it = cm.list("pc1", true, false);
		while (it.hasNext()) {
			FileAttribute a = it.next();
			listed.put(a.getName(), a);
		}
		assertEquals(2, listed.size());
		FileAttribute doc = listed.get("doc.txt");
		assertEquals(0x1f4, doc.getSize());
		assertEquals(0x18c, doc.getLastModified());
		// The full path joins the listed parent with the decoded name, not the stored one.
		assertEquals("pc1/doc.txt", ((Office365FileAttribute) doc).getFullPath());
		assertEquals(com.ixdaria.afc.cloud.FileSystemObjectType.DIRECTORY, listed.get("sub").getFileSystemObjectType());
	}

	@Test
	void revokedTokenIsRefused() throws Exception
	{
		String token = graph.issueRefreshToken();
		graph.revoke(token);
		// The revoked token is refused at the first call needing access, here mkdirs; the message
		// may carry either the token endpoint's invalid_grant or the text Token refused.
		CloudException e = assertThrows(CloudException.class, () -> manager(token).mkdirs("pc1"));
		assertTrue(e.getMessage().contains("invalid_grant") || e.getMessage().contains("Token refused"), e.getMessage());
	}
}

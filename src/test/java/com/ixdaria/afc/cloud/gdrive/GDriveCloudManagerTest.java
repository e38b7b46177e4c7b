/*
 * Runs a Google Drive backup destination against a local Drive v2 stub, with the manager built the
 * way a backup set builds it: destination settings parsed from XML, access info taken from the
 * destination, and the manager created from that. Before each test a new stub is started and its
 * service and token URLs are placed in system properties that the manager reads; after each test
 * both are cleared. The tests cover direct and resumable uploads, paged listing with names
 * decoded, exact downloads, deletes, a full drive turned into QuotaExceededException and a revoked
 * refresh token. Random test data comes from a seeded generator, so every run sends the same
 * bytes.
 */
package com.ixdaria.afc.cloud.gdrive;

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
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.GoogleDriveDestination;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Random;
import java.util.TreeMap;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GoogleDriveStub;

/**
 * Google Drive destination round trip, the manager built by CloudManager.createCloudManager from a
 * backup set's destination settings, against the Drive v2 stand-in: streamed (direct) upload, resumable upload of a local file, listing (paged, with encoded
 * names decoded), byte-identical download, delete, a full drive reported as quota exceeded, and a
 * revoked token refused.
 */
class GDriveCloudManagerTest
{
	@TempDir
	File dir;

	private GoogleDriveStub drive;

	@BeforeEach
	void start() throws IOException
	{
		drive = new GoogleDriveStub(new File(dir, "drive"));
		drive.start();
		// These properties must be set before manager() is called, because the manager takes its
		// endpoints from them.
		System.setProperty(GDriveCloudManager.SERVICE_URL_PROPERTY, drive.getRootUrl());
		System.setProperty(GDriveCloudManager.TOKEN_URL_PROPERTY, drive.getTokenUrl());
	}

	@AfterEach
	void stop()
	{
		drive.stop();
		System.clearProperty(GDriveCloudManager.SERVICE_URL_PROPERTY);
		System.clearProperty(GDriveCloudManager.TOKEN_URL_PROPERTY);
	}

	/**
	 * The manager as a backup set builds it: its Google Drive destination read from the set's
	 * destination settings, the access info from the destination, the manager from the access
	 * info. The settings naming the stand-in's URLs are set around each test.
	 */
	private CloudManager manager(String refreshToken) throws Exception
	{
		// The refresh token is the only value that changes between tests; the destination id in
		// the XML is the one looked up below.
		String xml = "<Key name=\"com.ixdaria.obx.cxp.cloud.DestinationSettings\"><Key name=\"com.ixdaria.obx.cxp.cloud.GoogleDriveDestination\" allow-multiple=\"Y\">"
			+ "<Value name=\"id\" type=\"string\" data=\"1700000000003\" /><Value name=\"name\" type=\"string\" data=\"Drive\" />"
			+ "<Value name=\"top-dir\" type=\"string\" data=\"Backup\" /><Value name=\"is-using-proxy\" type=\"boolean\" data=\"false\" />"
			+ "<Value name=\"user-id\" type=\"string\" data=\"u1\" /><Value name=\"user-display-name\" type=\"string\" data=\"User\" />"
			+ "<Value name=\"refresh-token\" type=\"string\" data=\"" + refreshToken + "\" /><Value name=\"location\" type=\"string\" data=\"\" /></Key></Key>";
		// Key.fromElement turns the root element into the DestinationSettings key named in its
		// name attribute, with the nested Google Drive destination inside.
		DestinationSettings settings = (DestinationSettings) Key.fromElement(new SAXBuilder().build(new StringReader(xml)).getRootElement());
		AbstractDestination destination = settings.findDestination("1700000000003");
		assertTrue(destination instanceof GoogleDriveDestination);
		// The created access info carries the refresh token from the settings; the manager trades
		// it at the token URL for access.
		IAccessInfo ai = destination.createAccessInfo("", null);
		return CloudManager.createCloudManager(ai, new File(dir, "work"), new CloudSettings(), null);
	}

	/**
	 * A fixed seed gives the same bytes on every run, so a failing comparison can be repeated.
	 */
	private static byte[] bytes(int n, long seed)
	{
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	/**
	 * The stream is closed in finally even when reading fails, so a failing test leaves no
	 * connection open.
	 */
	private static byte[] read(CloudManager cm, String parent, String name) throws IOException
	{
		InputStream in = cm.getInputStream(parent, name);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	void roundTrip() throws Exception
	{
		CloudManager cm = manager(drive.issueRefreshToken());
		assertTrue(cm instanceof GDriveCloudManager);

		// 100 KiB plus 17 bytes, a size that does not end on a round boundary, is sent in one
		// direct upload through the output stream.
		byte[] small = bytes(100 * 1024 + 17, 1);
		OutputStream os = cm.getOutputStream("pc1/files", "small.bin");
		os.write(small);
		os.close();

		// Three full RESUMABLE_CHUNK pieces plus 1000 bytes means the resumable upload ends with a
		// short final chunk.
		byte[] large = bytes(3 * GDriveCloudManager.RESUMABLE_CHUNK + 1000, 2);
		File local = new File(dir, "large.bin");
		Files.write(local.toPath(), large);
		assertTrue(cm.upload(local.getPath(), "pc1/files", "large.bin", null));

		TreeMap<String, Long> listed = new TreeMap<String, Long>();
		FolderIterator<FileAttribute> it = cm.list("pc1/files", false, false);
		while (it.hasNext()) {
			FileAttribute a = it.next();
			listed.put(a.getName(), a.getSize());
			// the listing is served from the local listing cache, which keeps the Drive ids
			GDriveFileAttribute g = (GDriveFileAttribute) a;
			assertTrue(g.getFileId() != null && g.getParentFileId() != null && g.getDownloadUrl() != null);
			assertEquals("pc1/files/" + a.getName(), g.getFullPath());
		}
		// Exactly two entries are expected: the folder holds only the two uploaded files.
		assertEquals(2, listed.size());
		assertEquals(Long.valueOf(small.length), listed.get("small.bin"));
		assertEquals(Long.valueOf(large.length), listed.get("large.bin"));

		assertArrayEquals(small, read(cm, "pc1/files", "small.bin"));
		assertArrayEquals(large, read(cm, "pc1/files", "large.bin"));

		// After deleting small.bin the stub's file count is 1, the large file alone.
		assertTrue(cm.delete("pc1/files", "small.bin"));
		assertFalse(cm.exists("pc1/files", "small.bin"));
		assertTrue(cm.exists("pc1/files", "large.bin"));
		assertEquals(1, drive.countFiles());

		// a deleted folder takes the looked-up entries under it along
		assertTrue(cm.delete("pc1", "files"));
		assertFalse(cm.exists("pc1/files", "large.bin"));
	}

	@Test
	void listingPagesAndDecodesNames() throws Exception
	{
		// With pages of 10, the 25 folders and one file make 26 entries, read as pages of 10, 10
		// and 6.
		drive.setPageSize(10);
		CloudManager cm = manager(drive.issueRefreshToken());
		for (int i = 0; i < 25; i++) {
			assertTrue(cm.mkdirs("pc1/many/d" + i));
		}
		// The name carries the size and modified time in hex after the plain name, with .gz after
		// them; the listing must show "doc.txt" with those values.
		OutputStream os = cm.getOutputStream("pc1/many", "doc.txt.1f4.18c.gz");
		os.write(new byte[20]);
		os.close();

		int folders = 0;
		FileAttribute file = null;
		FolderIterator<FileAttribute> it = cm.list("pc1/many", true, false);
		while (it.hasNext()) {
			FileAttribute a = it.next();
			if (a.getFileSystemObjectType() == com.ixdaria.afc.cloud.FileSystemObjectType.DIRECTORY) {
				folders++;
			} else {
				file = a;
			}
		}
		// three pages of the Drive listing
		assertEquals(25, folders);
		assertEquals("doc.txt", file.getName());
		// 0x1f4 is 500 bytes, taken from the name rather than from the 20 bytes actually written.
		assertEquals(0x1f4, file.getSize());
		assertEquals(0x18c, file.getLastModified());
		assertEquals("pc1/many/doc.txt", ((GDriveFileAttribute) file).getFullPath());
	}

	@Test
	void iteratorFromCreateListsTheFolder() throws Exception
	{
		CloudManager cm = manager(drive.issueRefreshToken());
		for (String name : new String[] { "a.bin", "b.bin" }) {
			OutputStream os = cm.getOutputStream("pc1/files", name);
			os.write(new byte[10]);
			os.close();
		}
		FolderIterator<FileAttribute> listed = cm.list("pc1/files", false, false);
		assertTrue(listed.hasNext());
		// The parent id of any listed file is the Drive id of pc1/files, which the iterator below
		// is built from.
		String folderId = ((GDriveFileAttribute) listed.next()).getParentFileId();

		// The iterator is given the manager before its first hasNext(), since it reads the folder
		// through that manager.
		GDriveFolderIterator it = GDriveFolderIterator.create(folderId, "pc1/files");
		it.setCloudManager(cm);
		TreeMap<String, Long> names = new TreeMap<String, Long>();
		while (it.hasNext()) {
			FileAttribute a = it.nextAttribute();
			names.put(a.getName(), a.getSize());
		}
		// The TreeMap sorts by name, so the check does not depend on the order the stub returns.
		assertEquals("{a.bin=10, b.bin=10}", names.toString());
	}

	@Test
	void fullDriveGivesQuotaExceeded() throws Exception
	{
		// A 4000-byte quota is smaller than the 5000 bytes written below.
		drive.setQuota(4000);
		CloudManager cm = manager(drive.issueRefreshToken());
		OutputStream os = cm.getOutputStream("pc1", "big.bin");
		os.write(bytes(5000, 4));
		// The refusal shows up at close, where the direct upload is finished; write alone is not
		// expected to fail.
		assertThrows(QuotaExceededException.class, os::close);
		assertFalse(cm.exists("pc1", "big.bin"));
	}

	@Test
	void revokedTokenIsRefused() throws Exception
	{
		String token = drive.issueRefreshToken();
		CloudManager cm = manager(token);
		OutputStream os = cm.getOutputStream("pc1", "a.bin");
		os.write(bytes(1000, 3));
		os.close();

		drive.revoke(token);
		// The read of b.bin hits the revoked token first, so any HTTP 40x code in the message
		// counts.
		CloudException e = assertThrows(CloudException.class, () -> cm.getInputStream("pc1", "b.bin"));
		assertTrue(e.getMessage().contains("HTTP code 40"), e.getMessage());
		// A new manager built with the revoked token fails when it trades that token, which the
		// stub answers with 400.
		e = assertThrows(CloudException.class, () -> manager(token).mkdirs("pc2"));
		assertTrue(e.getMessage().contains("HTTP code 400"), e.getMessage());
	}
}

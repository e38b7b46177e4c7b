package com.alrero.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SwiftStub;

/**
 * The OpenStack Swift destination against the local stand-in (stubs.SwiftStub: Keystone v2.0 and
 * Swift): a round trip through the manager CloudManager builds, and a refused password.
 */
class OpenStackDestinationTest
{
	@TempDir
	File tmp;

	private SwiftStub server;

	@BeforeEach
	void startServer() throws Exception
	{
		File storage = new File(tmp, "storage");
		new File(storage, "backup-container").mkdirs();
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
		return CloudManager.createCloudManager(new OpenStackAccessInfo("127.0.0.1", server.getPort(), "backup", password, "tenant-1", "RegionOne", false, "backup-container", null, null), new File(tmp, "work"), new CloudSettings(), null);
	}

	@Test
	void storesListsReadsBackAndDeletes() throws Exception
	{
		CloudManager cm = open("s3cret");
		assertEquals(OpenStackManager.class, cm.getClass());
		assertTrue(cm.mkdirs("set1"));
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
		FolderIterator<FileAttribute> it = cm.list("set1", false, false);
		while (it.hasNext()) names.add(it.next().getName());
		assertEquals(List.of("a.bin"), names);
		assertTrue(cm.delete("set1", "a.bin"));
		assertFalse(cm.exists("set1", "a.bin"));
		cm.close();
	}

	@Test
	void refusesAWrongPassword()
	{
		assertThrows(CloudException.class, () -> open("wrong"));
	}
}

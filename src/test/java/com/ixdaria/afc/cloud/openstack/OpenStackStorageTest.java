/*
 * Starts a SwiftStub over a storage folder that holds the container backup-container, and builds
 * the storage through CloudManager.createCloudManager with OpenStack access info naming that
 * container. One test writes a stream just over 100 MiB, checks it was stored as numbered segment
 * objects, and reads it back whole. The other removes the container so the upload fails on close,
 * waits for upload threads to end, and checks that no object was stored.
 */
package com.ixdaria.afc.cloud.openstack;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SwiftStub;

/**
 * Uploads to an OpenStack Swift destination (stubs.SwiftStub) through the storage CloudManager
 * builds for it: each written stream goes up in an UploadTask.
 */
class OpenStackStorageTest
{
	@TempDir
	File tmp;

	private SwiftStub server;
	private File container;

	@BeforeEach
	void startServer() throws Exception
	{
		File storage = new File(tmp, "storage");
		container = new File(storage, "backup-container");
		container.mkdirs();
		server = new SwiftStub(0, storage, "backup", "s3cret", "tenant-1", "demo");
		server.start();
	}

	@AfterEach
	void stopServer()
	{
		server.stop();
	}

	private CloudManager open() throws Exception
	{
		return CloudManager.createCloudManager(new OpenStackAccessInfo("127.0.0.1", server.getPort(), "backup", "s3cret", "tenant-1", "RegionOne", false, "backup-container", null, null), new File(tmp, "work"), new CloudSettings(), null);
	}

	private static boolean stored(File dir, String name)
	{
		// The stub keeps each object as one file named by the URL-encoded object name, so slashes
		// in segment names stay within a single file name.
		return new File(dir, URLEncoder.encode(name, StandardCharsets.UTF_8)).isFile();
	}

	@Test
	void largeStreamGoesUpInSegmentsJoinedByAManifest() throws Exception
	{
		CloudManager cm = open();
		assertEquals(OpenStackStorage.class, cm.getClass());
		// 100 MiB plus 1000 bytes gives segment 00000000, a 1000-byte segment 00000001, and no
		// third segment. The pattern i % 251 makes any misplaced bytes show in the comparison.
		byte[] data = new byte[100 * 1024 * 1024 + 1000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251);
		try (OutputStream os = cm.getOutputStream("set1", "big.bin")) {
			os.write(data);
		}
		assertTrue(stored(container, "set1/big.bin/00000000"));
		assertEquals(1000, new File(container, URLEncoder.encode("set1/big.bin/00000001", StandardCharsets.UTF_8)).length());
		assertFalse(stored(container, "set1/big.bin/00000002"));
		try (InputStream is = cm.getInputStream("set1", "big.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
		// The work folder for set1 is empty after the upload and read, so no cached copy is left
		// behind.
		assertEquals(0, new File(tmp, "work/set1").list().length);
		cm.close();
	}

	@Test
	void failedUploadIsReportedAndLeavesNoCachedFile() throws Exception
	{
		CloudManager cm = open();
		File[] none = container.listFiles();
		assertEquals(0, none.length);
		// The container was just checked as empty, so deleting it succeeds, and the upload then
		// has nowhere to store; close must report this as an IOException.
		container.delete();
		OutputStream os = cm.getOutputStream("", "x.bin");
		os.write(new byte[] { 1, 2, 3 });
		assertThrows(IOException.class, os::close);
		// Waits for every thread named OpenStackStorage.upload to end, so the check below runs
		// only after all upload work has stopped.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("OpenStackStorage.upload")) t.join();
		}
		container.mkdirs();
		// With the container back, the failed object must not exist.
		assertFalse(cm.exists("", "x.bin"));
		cm.close();
	}
}

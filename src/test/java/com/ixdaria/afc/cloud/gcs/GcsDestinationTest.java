/*
 * Runs a Google Cloud Storage destination against GcsStub, a local HTTP server started once for
 * the class. startServer points jets3t's gsservice settings at the server's loopback port over
 * plain HTTP, with buckets in the path. open saves a GoogleCloudStorageDestination to an element
 * and reads it back, so the access info comes from the settings as stored. It then asks
 * CloudManager for the manager. One test writes, checks, reads, lists and deletes a 400000-byte
 * object; the other expects CloudException for a secret the server does not accept.
 */
package com.ixdaria.afc.cloud.gcs;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.GcsAccessInfo;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.GoogleCloudStorageDestination;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.jets3t.service.Jets3tProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GcsStub;

/**
 * The Google Cloud Storage destination against the local stand-in (stubs.GcsStub), reached
 * through jets3t's endpoint settings: a round trip through the manager CloudManager builds from the
 * destination's saved settings (HMAC access key and secret), and a
 * key pair the service refuses.
 */
class GcsDestinationTest
{
	/**
	 * Static because the server started in BeforeAll keeps its storage here for both tests.
	 */
	@TempDir
	static File tmp;

	private static GcsStub server;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Port 0 lets the server take a free port, read back with getPort. The key and secret
		// given here are the pair it accepts.
		server = new GcsStub(0, new File(tmp, "storage"), "GOOGLOCALKEY", "local-secret");
		server.start();
		Properties p = new Properties();
		p.setProperty("gsservice.gs-endpoint", "127.0.0.1");
		p.setProperty("gsservice.gs-endpoint-http-port", Integer.toString(server.getPort()));
		p.setProperty("gsservice.https-only", "false");
		// With DNS buckets off the bucket name goes into the path, so a bare loopback address
		// works without a host name per bucket.
		p.setProperty("gsservice.disable-dns-buckets", "true");
		Jets3tProperties.getInstance(new ByteArrayInputStream(new byte[0]), "jets3t.properties.gcs").loadAndReplaceProperties(p, "test");
	}

	@AfterAll
	static void stopServer()
	{
		server.stop();
	}

	/** The destination as the backup set's settings hold it (saved and read back), then its access info as the backup builds the manager. */
	private CloudManager open(String secret) throws Exception
	{
		GoogleCloudStorageDestination saved = new GoogleCloudStorageDestination("22", "GCS", new GcsAccessInfo("GOOGLOCALKEY", secret, "backup-bucket", null, "US"), false);
		// The trip through toElement and Key.fromElement checks that the key, secret and bucket
		// survive being saved.
		AbstractDestination dest = (AbstractDestination) Key.fromElement(saved.toElement());
		// The two null arguments leave createAccessInfo with nothing beyond the saved settings.
		return CloudManager.createCloudManager(dest.createAccessInfo(null, null), new File(tmp, "work"), new CloudSettings(), null);
	}

	@Test
	void storesListsReadsBackAndDeletes() throws Exception
	{
		CloudManager cm = open("local-secret");
		// The exact class is compared, so a subclass or another manager fails the test.
		assertEquals(GcsStorageManager.class, cm.getClass());
		assertTrue(cm.mkdirs("set1"));
		byte[] data = new byte[400_000];
		new Random(5).nextBytes(data);
		try (OutputStream os = cm.getOutputStream("set1", "a.bin")) {
			os.write(data);
		}
		// exists is checked before reading, so a failed write shows up as a clear assertion
		// failure.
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
	void refusesAWrongSecret()
	{
		// The refusal comes while the manager is being created, before any file call is made.
		assertThrows(CloudException.class, () -> open("wrong-secret"));
	}
}

/*
 * Runs s3proxy as a child Java process on a free port, with a filesystem back end under a
 * class-wide temporary folder. It waits until the proxy accepts connections, then points jets3t's
 * S3 properties at it. Tests build managers through CloudManager.createCloudManager for plain S3,
 * an S3-compatible destination and CTYun, each writing, reading back and deleting; one test checks
 * that a wrong secret is refused, and the last backs up and restores a whole file backup set. The
 * proxy is stopped once, after all tests.
 */
package com.ixdaria.afc.cloud.s3;

import static org.junit.jupiter.api.Assertions.*;

import com.alrero.backup.FileSetRoundTrip;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CtyunAccessInfo;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.RestCloudManager;
import com.ixdaria.afc.cloud.S3AccessInfo;
import com.ixdaria.afc.cloud.S3CompatibleAccessInfo;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obx.cxp.cloud.AWSCompatibleDestination;
import com.ixdaria.obx.cxp.cloud.CTYunDestination;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.jets3t.service.Jets3tProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The S3 destination against a local S3 server (s3proxy, started as its own process from the jar
 * the build puts at the system property s3proxy.jar), reached through jets3t's endpoint
 * settings: a round trip through the manager CloudManager builds (11 MiB, so it goes up as a
 * multipart upload), and a refused key; an S3-compatible destination (host and port in its
 * settings, saved and read back) through the same server; a CTYun destination there through its
 * endpoint setting; and the file backup set with its
 * destination set to S3 there, backed up and restored byte-identical.
 */
class S3DestinationTest
{
	/**
	 * Shared by all tests; it is started in startServer and destroyed and awaited in stopServer.
	 */
	private static Process proxy;

	/**
	 * The free port found at start; the S3 properties, the S3-compatible access info and the CTYun
	 * endpoint all use it.
	 */
	private static int port;

	/**
	 * Static, so one folder holds the proxy's config, log and blobs for the whole class; the
	 * per-test tmp below is the managers' work folder.
	 */
	@TempDir
	static File store;

	@TempDir
	File tmp;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Binding port 0 picks a free port, and the socket is closed at once so s3proxy can bind
		// the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File config = new File(store, "s3proxy.conf");
		Properties c = new Properties();
		c.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + port);
		// The proxy accepts either signing version for the key and secret set here; open() passes
		// the same key along with the secret under test.
		c.setProperty("s3proxy.authorization", "aws-v2-or-v4");
		c.setProperty("s3proxy.identity", "local-key");
		c.setProperty("s3proxy.credential", "local-secret");
		c.setProperty("jclouds.provider", "filesystem");
		// Blobs are stored as files under this folder, one folder per bucket, which the backup-set
		// test inspects at the end.
		c.setProperty("jclouds.filesystem.basedir", new File(store, "blobs").getPath());
		try (java.io.Writer w = Files.newBufferedWriter(config.toPath())) {
			c.store(w, null);
		}
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The proxy's output goes to s3proxy.log, and that log is included in the error if the
		// proxy fails to start.
		proxy = new ProcessBuilder(java, "-jar", System.getProperty("s3proxy.jar"), "--properties", config.getPath())
			.redirectErrorStream(true).redirectOutput(new File(store, "s3proxy.log")).start();
		// Polls every 100 ms until a connection succeeds. After more than 300 failures, about 30
		// seconds, or if the process has exited, it throws with the log's contents.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i > 300 || !proxy.isAlive()) throw new IllegalStateException("s3proxy did not start: " + Files.readString(new File(store, "s3proxy.log").toPath()));
				Thread.sleep(100);
			}
		}
		Properties p = new Properties();
		p.setProperty("s3service.s3-endpoint", "127.0.0.1");
		p.setProperty("s3service.s3-endpoint-http-port", Integer.toString(port));
		p.setProperty("s3service.https-only", "false");
		p.setProperty("s3service.disable-dns-buckets", "true");
		// Replaces jets3t's S3 properties with an empty base plus these, so S3 requests go over
		// HTTP to the local port with the bucket in the path.
		Jets3tProperties.getInstance(new ByteArrayInputStream(new byte[0]), "jets3t.properties.s3").loadAndReplaceProperties(p, "test");
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		proxy.destroy();
		proxy.waitFor();
	}

	private CloudManager open(String secret) throws Exception
	{
		// Only the secret varies: the right one gives a working manager, and a wrong one fails
		// inside createCloudManager itself.
		return CloudManager.createCloudManager(new S3AccessInfo("local-key", secret, "backup-bucket", null, null), tmp, new CloudSettings(), null);
	}

	private static byte[] random(int size)
	{
		byte[] b = new byte[size];
		// The size doubles as the seed, so each payload size always produces the same bytes.
		new Random(size).nextBytes(b);
		return b;
	}

	@Test
	void storesListsReadsBackAndDeletes() throws Exception
	{
		CloudManager cm = open("local-secret");
		assertEquals(S3Manager.class, cm.getClass());
		assertTrue(cm.mkdirs("set1"));
		// 11 MiB plus 17 bytes: large enough for a multipart upload, with an odd tail for a final
		// short part.
		byte[] data = random(11 * 1024 * 1024 + 17);
		try (OutputStream os = cm.getOutputStream("set1", "a.bin")) {
			os.write(data);
		}
		assertTrue(cm.exists("set1", "a.bin"));
		try (InputStream is = cm.getInputStream("set1", "a.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
		// A time in milliseconds is set and must come back exactly, so it round-trips without
		// losing precision.
		cm.setLastModified("set1", "a.bin", 1234567000L);
		assertEquals(1234567000L, cm.lastModified("set1", "a.bin"));
		List<String> names = new ArrayList<String>();
		FolderIterator<FileAttribute> it = cm.list("set1", false, false);
		while (it.hasNext()) names.add(it.next().getName());
		assertEquals(List.of("a.bin"), names);
		assertTrue(cm.delete("set1", "a.bin"));
		assertFalse(cm.exists("set1", "a.bin"));
		cm.close();
	}

	@Test
	void refusesAWrongSecretKey()
	{
		// The refusal comes while the manager is being built, before any file call.
		assertThrows(CloudException.class, () -> open("wrong-secret"));
	}

	@Test
	void s3CompatibleDestinationStoresAndReadsBack() throws Exception
	{
		AWSCompatibleDestination saved = new AWSCompatibleDestination("21", "S3 compatible", new S3CompatibleAccessInfo("127.0.0.1", port, "local-key", "local-secret", false, "compat-bucket", null, null), false);
		// The destination goes through its XML element and back, so host, port and keys are read
		// from saved settings as a backup set would load them.
		AWSCompatibleDestination dest = (AWSCompatibleDestination) Key.fromElement(saved.toElement());
		CloudManager cm = CloudManager.createCloudManager(dest.createAccessInfo(null, null), tmp, new CloudSettings(), null);
		assertEquals(RestCloudManager.class, cm.getClass());
		byte[] data = random(300_000);
		try (OutputStream os = cm.getOutputStream("set2", "c.bin")) {
			os.write(data);
		}
		cm.close(); // the upload finishes in the background: closing the manager waits for it
		// A new manager reads the object after the first manager was closed and its background
		// upload finished.
		cm = CloudManager.createCloudManager(dest.createAccessInfo(null, null), tmp, new CloudSettings(), null);
		try (InputStream is = cm.getInputStream("set2", "c.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
		FolderIterator<FileAttribute> it = cm.list("set2", false, false);
		assertTrue(it.hasNext());
		assertEquals("c.bin", it.next().getName());
		assertTrue(cm.delete("set2", "c.bin"));
		assertFalse(cm.exists("set2", "c.bin"));
		cm.close();
	}

	@Test
	void ctyunDestinationReachesTheEndpointItsSettingNames() throws Exception
	{
		// The endpoint property must be in place before the manager is built, and the finally
		// block clears it so other tests are unaffected.
		System.setProperty("com.ixdaria.afc.cloud.ctyun.endpoint", "http://127.0.0.1:" + port);
		// CTYun addresses the bucket in the host name (isVirtualHosted false); the local server takes it in the path
		Properties p = new Properties();
		p.setProperty("s3service.disable-dns-buckets", "true");
		// Loaded under CTYun's own properties name, so the S3 properties set in startServer are
		// untouched.
		Jets3tProperties.getInstance(new ByteArrayInputStream(new byte[0]), "jets3t.properties.ctyun").loadAndReplaceProperties(p, "test");
		try {
			CTYunDestination dest = (CTYunDestination) Key.fromElement(new CTYunDestination("23", "CTYun", new CtyunAccessInfo("local-key", "local-secret", "ctyun-bucket", null, null), false).toElement());
			CloudManager cm = CloudManager.createCloudManager(dest.createAccessInfo(null, null), tmp, new CloudSettings(), null);
			// Only the destination's settings differ from the S3 case, yet createCloudManager
			// returns a CtYunManager.
			assertEquals(com.alrero.backupcmd.CtYunManager.class, cm.getClass());
			byte[] data = random(200_000);
			try (OutputStream os = cm.getOutputStream("set3", "d.bin")) {
				os.write(data);
			}
			cm.close();
			cm = CloudManager.createCloudManager(dest.createAccessInfo(null, null), tmp, new CloudSettings(), null);
			try (InputStream is = cm.getInputStream("set3", "d.bin")) {
				assertArrayEquals(data, is.readAllBytes());
			}
			assertTrue(cm.delete("set3", "d.bin"));
			cm.close();
		} finally {
			System.clearProperty("com.ixdaria.afc.cloud.ctyun.endpoint");
		}
	}

	@Test
	void fileBackupSetBacksUpToS3AndRestores() throws Throwable
	{
		String v = "     <Value name=\"%s\" type=\"%s\" data=\"%s\" />\n";
		// The destination values are Value elements built from the format v. The bucket is its
		// top-dir, and the key and secret are the ones the proxy accepts.
		FileBackupFixture f = FileSetRoundTrip.fixture(tmp, "s3-test-key", "AmazonS3Destination", String.format(v, "name", "string", "S3") + String.format(v, "top-dir", "string", "set-bucket")
			+ String.format(v, "is-using-proxy", "boolean", "false") + String.format(v, "access-key-id", "string", "local-key") + String.format(v, "secret-access-key", "string", "local-secret")
			+ "     <Value name=\"location\" type=\"string\" />\n"); // US Standard: no location
		FileSetRoundTrip.backUpAndRestore(f, "s3-test-key", new File(tmp, "restored"));
		// The proxy keeps each bucket as a folder under blobs, so a non-empty set-bucket folder
		// shows that the backup was stored on the S3 server.
		assertTrue(new File(store, "blobs/set-bucket").list().length > 0, "the set is stored on the S3 server");
	}
}

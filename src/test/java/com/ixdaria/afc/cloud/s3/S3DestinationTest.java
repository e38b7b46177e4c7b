package com.ixdaria.afc.cloud.s3;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CtyunAccessInfo;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.RestCloudManager;
import com.ixdaria.afc.cloud.S3AccessInfo;
import com.ixdaria.afc.cloud.S3CompatibleAccessInfo;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.BackupSetInfo;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obx.cxp.cloud.AWSCompatibleDestination;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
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
import java.util.Collections;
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
	private static Process proxy;

	private static int port;

	@TempDir
	static File store;

	@TempDir
	File tmp;

	@BeforeAll
	static void startServer() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File config = new File(store, "s3proxy.conf");
		Properties c = new Properties();
		c.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + port);
		c.setProperty("s3proxy.authorization", "aws-v2-or-v4");
		c.setProperty("s3proxy.identity", "local-key");
		c.setProperty("s3proxy.credential", "local-secret");
		c.setProperty("jclouds.provider", "filesystem");
		c.setProperty("jclouds.filesystem.basedir", new File(store, "blobs").getPath());
		try (java.io.Writer w = Files.newBufferedWriter(config.toPath())) {
			c.store(w, null);
		}
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		proxy = new ProcessBuilder(java, "-jar", System.getProperty("s3proxy.jar"), "--properties", config.getPath())
			.redirectErrorStream(true).redirectOutput(new File(store, "s3proxy.log")).start();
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
		return CloudManager.createCloudManager(new S3AccessInfo("local-key", secret, "backup-bucket", null, null), tmp, new CloudSettings(), null);
	}

	private static byte[] random(int size)
	{
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	@Test
	void storesListsReadsBackAndDeletes() throws Exception
	{
		CloudManager cm = open("local-secret");
		assertEquals(S3Manager.class, cm.getClass());
		assertTrue(cm.mkdirs("set1"));
		byte[] data = random(11 * 1024 * 1024 + 17);
		try (OutputStream os = cm.getOutputStream("set1", "a.bin")) {
			os.write(data);
		}
		assertTrue(cm.exists("set1", "a.bin"));
		try (InputStream is = cm.getInputStream("set1", "a.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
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
		assertThrows(CloudException.class, () -> open("wrong-secret"));
	}

	@Test
	void s3CompatibleDestinationStoresAndReadsBack() throws Exception
	{
		AWSCompatibleDestination saved = new AWSCompatibleDestination("21", "S3 compatible", new S3CompatibleAccessInfo("127.0.0.1", port, "local-key", "local-secret", false, "compat-bucket", null, null), false);
		AWSCompatibleDestination dest = (AWSCompatibleDestination) Key.fromElement(saved.toElement());
		CloudManager cm = CloudManager.createCloudManager(dest.createAccessInfo(null, null), tmp, new CloudSettings(), null);
		assertEquals(RestCloudManager.class, cm.getClass());
		byte[] data = random(300_000);
		try (OutputStream os = cm.getOutputStream("set2", "c.bin")) {
			os.write(data);
		}
		cm.close(); // the upload finishes in the background: closing the manager waits for it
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
		System.setProperty("com.ixdaria.afc.cloud.ctyun.endpoint", "http://127.0.0.1:" + port);
		// CTYun addresses the bucket in the host name (isVirtualHosted false); the local server takes it in the path
		Properties p = new Properties();
		p.setProperty("s3service.disable-dns-buckets", "true");
		Jets3tProperties.getInstance(new ByteArrayInputStream(new byte[0]), "jet3t.properties.ctyun").loadAndReplaceProperties(p, "test");
		try {
			CTYunDestination dest = (CTYunDestination) Key.fromElement(new CTYunDestination("23", "CTYun", new CtyunAccessInfo("local-key", "local-secret", "ctyun-bucket", null, null), false).toElement());
			CloudManager cm = CloudManager.createCloudManager(dest.createAccessInfo(null, null), tmp, new CloudSettings(), null);
			assertEquals(RestCloudManager.class, cm.getClass());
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
		FileBackupFixture f = new FileBackupFixture(tmp, "s3-test-key");
		File settings = new File(f.userHome, "config/settings.sys");
		String xml = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		String v = "     <Value name=\"%s\" type=\"%s\" data=\"%s\" />\n";
		String dest = "<Key name=\"com.ixdaria.obx.cxp.cloud.AmazonS3Destination\" allow-multiple=\"Y\">\n" + String.format(v, "id", "string", FileBackupFixture.DEST_ID)
			+ String.format(v, "name", "string", "S3") + String.format(v, "top-dir", "string", "set-bucket") + String.format(v, "is-using-proxy", "boolean", "false")
			+ String.format(v, "access-key-id", "string", "local-key") + String.format(v, "secret-access-key", "string", "local-secret") + "     <Value name=\"location\" type=\"string\" />\n    </Key>"; // US Standard: no location
		String replaced = xml.replaceFirst("(?s)<Key name=\"com\\.ixdaria\\.obx\\.cxp\\.cloud\\.LocalDestination\".*?</Key>", java.util.regex.Matcher.quoteReplacement(dest));
		assertNotEquals(xml, replaced);
		FileBackupFixture.write(settings, replaced);
		File a = new File(f.source, "a.txt"), d = new File(f.source, "sub/d.bin");
		FileBackupFixture.write(a, "alpha\n".repeat(500));
		d.getParentFile().mkdirs();
		Files.write(d.toPath(), random(3 * 1024 * 1024 + 5));
		FileBackupFixture.write(new File(f.source, "c.tmp"), "excluded by the filter");
		f.backup("2026-01-01-10-00-00");

		// the restore as RestoreFilesCmd.restoreFiles drives it (behind its licence check)
		ProjectInfo core = f.project();
		BackupSetType set = f.backupSet(core);
		AbstractDestination destination = set.getDestination(FileBackupFixture.DEST_ID);
		RestoreSet rs = new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
		RestoreFile selected = new RestoreFile();
		selected.setFullPath(f.source.getPath());
		selected.setType("T");
		selected.setBackupJob("ALL");
		rs.setSelectedFiles(new ArrayList(List.of(selected)));
		rs.setCurrentJob("Current");
		RestoreContext ctx = new RestoreContext();
		List<String> errors = Collections.synchronizedList(new ArrayList<String>());
		ctx.eventDispatcher.addListener(new java.util.EventListener() {
			public void onErrorEvent(Object m) { errors.add(String.valueOf(m)); }
		});
		ctx.restoreSet = rs;
		ctx.cloudContext = rs;
		ctx.backupSet = set;
		File target = new File(tmp, "restored");
		RestoreLocation location = new RestoreLocation(RestoreLocation.RAW, target.getPath());
		location.setDestination(destination);
		ctx.setSession(location);
		ctx.options.setDestination(destination);
		ctx.keyStore.add("s3-test-key");
		try {
			DownloadFileSetTree tree = new DownloadFileSetTree(ctx, "DownloadSetTree");
			ctx.downloader.submit(tree, "[S3DestinationTest] DownloadFileSetTree");
			while (!(tree.isFinished() && tree.isQueueEmpty() && ctx.downloader.getActiveCount() <= 0)) {
				if (tree.isQueueEmpty()) {
					Thread.sleep(50);
					continue;
				}
				DownloadFileSet fileSet = tree.next();
				File file = RestoreFileSet.resolveRestoreFile(fileSet.getCanonicalPath(), ctx.basePath, location.getPath());
				new RestoreFileSet(ctx, fileSet, file, file.getAbsolutePath()).postRestore();
			}
			assertNull(tree.getError());
		} finally {
			rs.close();
		}
		assertTrue(errors.isEmpty(), errors + " backup log: " + f.log);
		for (File original : new File[] { a, d }) {
			File restored = new File(target, original.getAbsolutePath().substring(1));
			assertTrue(restored.isFile(), restored + " restored; backup log: " + f.log);
			assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(restored.toPath()), original.getName());
		}
		assertFalse(new File(target, new File(f.source, "c.tmp").getAbsolutePath().substring(1)).exists());
		assertTrue(new File(store, "blobs/set-bucket").list().length > 0, "the set is stored on the S3 server");
	}
}

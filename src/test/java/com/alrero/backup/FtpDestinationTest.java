/*
 * Starts an embedded Apache FtpServer before each test, on a free loopback port, with one user
 * whose home is a temp folder. Each test opens a CloudManager from FtpAccessInfo pointing at that
 * port. The tests cover writing, existence checks, reading, listing and deleting a file, a missing
 * file failing at once, and a wrong password being refused. The server is stopped after each test,
 * so every test gets a fresh server and port.
 */
package com.alrero.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FtpAccessInfo;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP destination against a local FTP server (Apache FtpServer): a round trip through the
 * manager CloudManager builds, and a refused password.
 */
class FtpDestinationTest
{
	@TempDir
	File tmp;

	private FtpServer server;

	/**
	 * The port the server bound at start; open connects to it.
	 */
	private int port;

	@BeforeEach
	void startServer() throws Exception
	{
		File home = new File(tmp, "home");
		home.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the real port is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		File userFile = new File(tmp, "users.properties");
		// PropertiesUserManagerFactory is given an empty properties file in the temp folder to
		// store the saved user.
		userFile.createNewFile();
		users.setFile(userFile);
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("backup");
		user.setPassword("s3cret");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the user create folders and upload, which mkdirs and
		// getOutputStream need.
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		userManager.save(user);
		factory.setUserManager(userManager);
		server = factory.createServer();
		server.start();
		// Cast to DefaultFtpServer, because that class exposes the listener whose bound port is
		// read.
		port = ((DefaultFtpServer) server).getListener("default").getPort();
	}

	@AfterEach
	void stopServer()
	{
		server.stop();
	}

	private CloudManager open(String password) throws Exception
	{
		// Connects as the user backup with the given password into remote folder dest, with work
		// files under tmp/work.
		return CloudManager.createCloudManager(new FtpAccessInfo("127.0.0.1", port, "backup", password, false, null, "dest", null), new File(tmp, "work"), new CloudSettings(), null);
	}

	@Test
	void storesListsReadsBackAndDeletes() throws Exception
	{
		CloudManager cm = open("s3cret");
		// For FtpAccessInfo the factory returns an FtpManager.
		assertEquals(FtpManager.class, cm.getClass());
		assertTrue(cm.mkdirs("set1"));
		byte[] data = new byte[500_000];
		new Random(3).nextBytes(data);
		try (OutputStream os = cm.getOutputStream("set1", "a.bin")) {
			os.write(data);
		}
		// The upload lands byte for byte under the user's home at dest/set1/a.bin.
		assertArrayEquals(data, Files.readAllBytes(new File(tmp, "home/dest/set1/a.bin").toPath()));
		assertTrue(cm.exists("set1", "a.bin"));
		try (InputStream is = cm.getInputStream("set1", "a.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
		List<String> names = new ArrayList<String>();
		// Lists set1 and collects the entry names, which must be exactly a.bin.
		FolderIterator<FileAttribute> it = cm.list("set1", false, false);
		while (it.hasNext()) names.add(it.next().getName());
		assertEquals(List.of("a.bin"), names);
		assertTrue(cm.delete("set1", "a.bin"));
		assertFalse(cm.exists("set1", "a.bin"));
		cm.close();
	}

	@Test
	void aMissingFileFailsAtOnce() throws Exception
	{
		CloudManager cm = open("s3cret");
		assertTrue(cm.mkdirs("set1"));
		// The 30-second preemptive timeout turns a hang into a failure; the read itself must throw
		// CloudException.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(CloudException.class, () -> cm.getInputStream("set1", "missing.bin")));
		cm.close();
	}

	@Test
	void refusesAWrongPassword() throws Exception
	{
		CloudManager cm = open("wrong");
		// Opening with the wrong password does not throw; the refusal surfaces as a CloudException
		// at the first operation, mkdirs.
		assertThrows(CloudException.class, () -> cm.mkdirs("set1"));
		cm.close();
	}
}

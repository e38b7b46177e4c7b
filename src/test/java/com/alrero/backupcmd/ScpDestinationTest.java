/*
 * Starts an in-process SSH server on a free loopback port for each test, with a generated host key
 * and one accepted login, and points CloudManager's SCP access at a folder under the temporary
 * directory. The server runs commands on this machine, so the destination folder is an ordinary
 * local path and the test can check uploaded bytes straight from disk. The server is stopped after
 * every test, so nothing carries over between them.
 */
package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.ScpAccessInfo;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SCP destination against a local SSH server (Apache SSHD with its scp command; other commands
 * run by the host's shell, as an SSH host does): a round trip through the manager CloudManager
 * builds, with a file larger than one part (sent in parts and appended on the host), and a refused
 * password.
 */
class ScpDestinationTest
{
	@TempDir
	File tmp;

	private SshServer server;

	@BeforeEach
	void startServer() throws Exception
	{
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port; open() reads the chosen one back with
		// getPort().
		server.setPort(0);
		// The host key is generated into the per-test temporary folder, so each run gets a fresh
		// key and leaves no file behind.
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(tmp, "hostkey.ser").toPath());
		keys.setAlgorithm("EC");
		server.setKeyPairProvider(keys);
		// Only this one user and password are accepted; refusesAWrongPassword relies on every
		// other password failing authentication.
		server.setPasswordAuthenticator((user, password, session) -> "backup".equals(user) && "s3cret".equals(password));
		// scp requests go to the SSHD scp handler and every other command goes to /bin/sh -c, so
		// the test needs a POSIX shell on the machine.
		server.setCommandFactory(new ScpCommandFactory.Builder()
			.withDelegate((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)).build());
		server.start();
	}

	@AfterEach
	void stopServer() throws Exception
	{
		// Stopping immediately closes any open sessions, so the next test starts its own server.
		server.stop(true);
	}

	private CloudManager open(String password) throws Exception
	{
		// The remote folder is home/dest under the temporary directory, and the manager keeps its
		// local working files in a separate work folder.
		return CloudManager.createCloudManager(new ScpAccessInfo("127.0.0.1", server.getPort(), "backup", password, new File(tmp, "home/dest").getPath(), null), new File(tmp, "work"), new CloudSettings(), null);
	}

	@Test
	void storesListsReadsBackRenamesAndDeletes() throws Exception
	{
		CloudManager cm = open("s3cret");
		// createCloudManager picks the manager type from the access info; SCP access must yield
		// ScpManager.
		assertEquals(ScpManager.class, cm.getClass());
		assertTrue(cm.mkdirs("set1"));
		// 20 MiB plus 5 bytes, filled from a fixed seed so the content is the same on every run.
		byte[] data = new byte[20 * 1024 * 1024 + 5];
		new Random(3).nextBytes(data);
		try (OutputStream os = cm.getOutputStream("set1", "a.bin")) {
			os.write(data);
		}
		// The uploaded file is read straight from the server's file system, which shows the parts
		// were joined in order into one file of the full length.
		assertArrayEquals(data, Files.readAllBytes(new File(tmp, "home/dest/set1/a.bin").toPath()));
		try (InputStream is = cm.getInputStream("set1", "a.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
		// 1234567000 ms is a whole number of seconds (1234567 s), so the value comes back exactly
		// even where the host keeps only seconds.
		cm.setLastModified("set1", "a.bin", 1234567000L);
		assertEquals(1234567000L, cm.lastModified("set1", "a.bin"));
		assertTrue(cm.renameTo("set1", "a.bin", "set1", "b.bin"));
		List<String> names = new ArrayList<String>();
		FolderIterator<FileAttribute> it = cm.list("set1", false, false);
		while (it.hasNext()) {
			FileAttribute fa = it.next();
			names.add(fa.getName());
			// The size in the listing must survive the rename unchanged.
			assertEquals(data.length, fa.getSize());
		}
		assertEquals(List.of("b.bin"), names);
		assertTrue(cm.delete("set1", "b.bin"));
		assertFalse(cm.exists("set1", "b.bin"));
		cm.close();
	}

	@Test
	void refusesAWrongPassword()
	{
		// The failure must come from opening the manager itself, before any file operation.
		assertThrows(CloudException.class, () -> open("wrong"));
	}
}

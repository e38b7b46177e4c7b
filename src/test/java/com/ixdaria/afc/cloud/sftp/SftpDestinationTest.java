/*
 * Tests the SFTP destination against an Apache SSHD server started on a free local port before
 * each test and stopped after it. The server accepts one user and password, keeps its files under
 * a virtual root folder, and delays each file removal by 100 ms. Its generated EC host key is read
 * back and passed to the manager as the saved host key, so the manager built by
 * CloudManager.createCloudManager can check the server it connects to. The tests store, list,
 * read, rename and delete files, delete a whole folder, create a folder inside the top directory,
 * and expect CloudException for a wrong password or for no saved host key.
 */
package com.ixdaria.afc.cloud.sftp;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.SftpAccessInfo;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SFTP destination against a local SSH server (Apache SSHD): a round trip through the manager
 * CloudManager builds, trusting the server's host key saved with the destination; a refused
 * password; and a host key that is not the saved one.
 */
class SftpDestinationTest
{
	@TempDir
	File tmp;

	private SshServer server;

	private String hostKey;

	@BeforeEach
	void startServer() throws Exception
	{
		File home = new File(tmp, "home");
		home.mkdirs();
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 gives a free port, which server.getPort() returns once the server has started.
		server.setPort(0);
		// The generated host key is written to hostkey.ser, and the same provider is read from
		// below to build the saved key.
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(tmp, "hostkey.ser").toPath());
		keys.setAlgorithm("EC");
		server.setKeyPairProvider(keys);
		// Only the user "backup" with the password "s3cret" is accepted.
		server.setPasswordAuthenticator((user, password, session) -> "backup".equals(user) && "s3cret".equals(password));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		// file removals take a while, as on a busy server
		sftp.addSftpEventListener(new SftpEventListener() {
			// The delay applies to files only, so a folder delete that does not wait for its file
			// removals would reach rmdir while the folder is still full.
			public void removing(ServerSession session, Path path, boolean isDirectory)
			{
				if (!isDirectory) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		server.setSubsystemFactories(Collections.singletonList(sftp));
		// The virtual file system makes home the SFTP root, so the destination's top folder "dest"
		// is home/dest on disk.
		server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		server.start();
		// loadKeys returns the key pair the server was started with; its public key as text is
		// what the destination saves.
		KeyPair pair = keys.loadKeys(null).iterator().next();
		hostKey = PublicKeyEntry.toString(pair.getPublic());
	}

	@AfterEach
	void stopServer() throws Exception
	{
		server.stop(true);
	}

	private CloudManager open(String password, String savedHostKey) throws Exception
	{
		// The arguments are host, actual port, user, password, saved host key and the top folder
		// "dest".
		return CloudManager.createCloudManager(new SftpAccessInfo("127.0.0.1", server.getPort(), "backup", password, savedHostKey, "dest", null, null), new File(tmp, "work"), new CloudSettings(), null);
	}

	@Test
	void storesListsReadsBackAndDeletes() throws Exception
	{
		CloudManager cm = open("s3cret", hostKey);
		assertEquals(SftpManager.class, cm.getClass());
		assertTrue(cm.mkdirs("set1"));
		byte[] data = new byte[700_000];
		new Random(7).nextBytes(data);
		try (OutputStream os = cm.getOutputStream("set1", "a.bin")) {
			os.write(data);
		}
		// The stored file is checked straight on disk under the top folder, apart from the
		// manager's own read.
		assertArrayEquals(data, Files.readAllBytes(new File(tmp, "home/dest/set1/a.bin").toPath()));
		assertTrue(cm.exists("set1", "a.bin"));
		try (InputStream is = cm.getInputStream("set1", "a.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
		List<String> names = new ArrayList<String>();
		FolderIterator<FileAttribute> it = cm.list("set1", false, false);
		while (it.hasNext()) names.add(it.next().getName());
		assertEquals(List.of("a.bin"), names);
		assertTrue(cm.renameTo("set1", "a.bin", "set1", "b.bin"));
		assertTrue(cm.delete("set1", "b.bin"));
		assertFalse(cm.exists("set1", "b.bin"));
		cm.close();
	}

	@Test
	void deletesAFolderWithItsFiles() throws Exception
	{
		File folder = new File(tmp, "home/dest/set1");
		folder.mkdirs();
		// Eight files of 10 bytes each, 80 bytes in all.
		for (int i = 0; i < 8; i++)
			Files.write(new File(folder, "f" + i).toPath(), new byte[10]);
		CloudManager cm = open("s3cret", hostKey);
		// the folder is removed (rmdir) only once the files in it are deleted
		assertEquals(80, cm.deleteFolder("set1"));
		assertFalse(folder.exists());
		cm.close();
	}

	@Test
	void makesAFolderWhoseNameStartsLikeTheTopDirInsideIt() throws Exception
	{
		CloudManager cm = open("s3cret", hostKey);
		// "destination" begins with the top folder's name "dest"; it must still end up under
		// home/dest and not at the SFTP root.
		assertTrue(cm.mkdirs("destination"));
		assertTrue(new File(tmp, "home/dest/destination").isDirectory());
		assertFalse(new File(tmp, "home/destination").exists());
		cm.close();
	}

	@Test
	void refusesAWrongPassword()
	{
		assertThrows(CloudException.class, () -> open("wrong", hostKey));
	}

	@Test
	void refusesAHostKeyThatWasNotSaved()
	{
		// With no saved host key the server's key cannot be matched, and the connection is
		// refused.
		assertThrows(CloudException.class, () -> open("s3cret", null));
	}
}

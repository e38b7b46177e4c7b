/*
 * Exercises OpenStackManager against a SwiftStub on a free port, with its storage under the temp
 * folder. upload() starts an OpenStackUploadTask on its own thread that reads from a FileTransfer,
 * writes and closes the transfer on the test thread, then joins the task and expects the manager's
 * uploadTasks to be empty. OpenStackFolderIterator lists a folder once it has the manager, while
 * the manager's listener records each listed path. Failures are checked in three places: the
 * listing, the writer's close and the login.
 */
package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SwiftStub;

/**
 * The OpenStack Swift manager against the stand-in (stubs.SwiftStub): an object written into a
 * transfer is uploaded by an OpenStackUploadTask on its own thread, then listed through
 * OpenStackFolderIterator (its listener told of each path) and read back; a failed upload reaches
 * the writer; a wrong password is refused at the login.
 */
class OpenStackUploadTaskTest
{
	@TempDir
	File tmp;

	private SwiftStub server;

	@BeforeEach
	void start() throws Exception
	{
		// Only backup-container is created, so no-such-container is missing when the stub starts.
		new File(tmp, "storage/backup-container").mkdirs();
		(server = new SwiftStub(0, new File(tmp, "storage"), "backup", "s3cret", "tenant-1", "demo")).start();
	}

	@AfterEach
	void stop()
	{
		server.stop();
	}

	private OpenStackManager open(String password, String container, List<String> listed) throws Exception
	{
		// The last argument collects every path the manager reports into the given list.
		return new OpenStackManager(new OpenStackAccessInfo("127.0.0.1", server.getPort(), "backup", password, "tenant-1", "RegionOne", false, container, null), new File(tmp, "work"), new CloudSettings(),
			(path, attribute) -> listed.add(path));
	}

	/** Writes the data into a transfer that a task uploads to the path, and waits for the task. */
	private FileTransfer upload(OpenStackManager m, String path, byte[] data) throws Exception
	{
		FileTransfer transfer = new FileTransfer(8192, 4, true);
		Thread task = new Thread(new OpenStackUploadTask(m, transfer, path));
		task.start();
		transfer.write(data);
		transfer.flush();
		// close can throw when the task has already failed; the exception is swallowed so the task
		// is still joined, and a test that wants the failure calls close again.
		try {
			transfer.close();
		} catch (IOException e) {
			// a failure the task had already reported
		}
		task.join();
		// Checked after every upload, including the failing one, so a finished task is no longer
		// registered.
		assertEquals(0, m.uploadTasks.size());
		return transfer;
	}

	@Test
	void uploadsOnATaskListsAndReadsBack() throws Exception
	{
		List<String> listed = new ArrayList<String>();
		OpenStackManager m = open("s3cret", "backup-container", listed);
		byte[] data = new byte[20_000];
		// The fixed seed makes the 20000 bytes the same on each run.
		new Random(4).nextBytes(data);
		upload(m, "set1/a.bin", data);
		upload(m, "set1/b.bin", new byte[] { 7 });
		OpenStackFolderIterator it = OpenStackFolderIterator.create("set1", false, false);
		it.setCloudManager(m);
		List<String> names = new ArrayList<String>();
		while (it.hasNext()) {
			FileAttribute a = (FileAttribute) it.next();
			names.add(a.getName() + ":" + a.getSize());
		}
		assertEquals(List.of("a.bin:20000", "b.bin:1"), names);
		// The listener saw full paths in the same order as the iterator's names.
		assertEquals(List.of("set1/a.bin", "set1/b.bin"), listed);
		try (InputStream is = m.getStorageService().getDownloadInputStream("backup-container", "set1/a.bin")) {
			assertArrayEquals(data, is.readAllBytes());
		}
	}

	@Test
	void listsAFolderOfMoreThanOnePage() throws Exception
	{
		File container = new File(tmp, "storage/backup-container");
		// Names are URL-encoded before becoming file names, so the slash of set1/ is part of each
		// file name rather than a subfolder.
		for (int i = 0; i < 501; i++)
			java.nio.file.Files.write(new File(container, java.net.URLEncoder.encode(String.format("set1/o%03d.bin", i), "UTF-8")).toPath(), new byte[] { 1 });
		OpenStackFolderIterator it = OpenStackFolderIterator.create("set1", false, false);
		it.setCloudManager(open("s3cret", "backup-container", new ArrayList<String>()));
		List<String> names = new ArrayList<String>();
		while (it.hasNext())
			names.add(((FileAttribute) it.next()).getName());
		assertEquals(501, names.size());
		// %03d pads to three digits, so o500.bin sorts last and sits at index 500.
		assertEquals("o500.bin", names.get(500));
	}

	@Test
	void aFailedListingIsReported() throws Exception
	{
		CloudSettings settings = new CloudSettings();
		List<String> errors = new ArrayList<String>();
		// Only error-level messages are kept.
		settings.addListener((CloudSettings.LogListener) (level, message) -> { if ("error".equals(level)) errors.add(message); });
		OpenStackFolderIterator it = OpenStackFolderIterator.create("set1", false, false);
		it.setCloudManager(new OpenStackManager(new OpenStackAccessInfo("127.0.0.1", server.getPort(), "backup", "s3cret", "tenant-1", "RegionOne", false, "no-such-container", null), new File(tmp, "work"), settings, null));
		// The missing container makes hasNext return false instead of throwing, and exactly one
		// error is logged.
		assertFalse(it.hasNext());
		assertEquals(1, errors.size(), errors.toString());
	}

	@Test
	void aFailedUploadReachesTheWriter() throws Exception
	{
		FileTransfer transfer = upload(open("s3cret", "no-such-container", new ArrayList<String>()), "set1/a.bin", new byte[100]);
		assertThrows(IOException.class, transfer::close);
	}

	@Test
	void refusesAWrongPassword()
	{
		// The constructor logs in, so a wrong password throws before any transfer.
		assertThrows(AuthenticationException.class, () -> open("wrong", "backup-container", new ArrayList<String>()));
	}
}

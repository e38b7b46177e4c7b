/*
 * Each test writes a folder store of messages, points the MAPI directory system property at it,
 * and builds an Exchange mail set through AppSetFixture. The scheduled-job test goes through the
 * licence check and stops there. The other tests call MapiJob.runBehindLicenceCheck directly to
 * get a real backup. Restores go one of two ways: through the fixture's file restore into a plain
 * folder, or through the private restore helper, which drives the MAPI restore command against a
 * RestoreLocation and collects the errors it reports.
 */
package com.ixdaria.obc.core.action.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.alrero.backup.MapiJob;
import com.alrero.backupcmd.JobStatus;
import com.alrero.backup.FileSetRoundTrip;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreLocation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An Exchange mail (MAPI) set on the MAPI stand-in's store (Alice: Inbox, Sent; Bob: Inbox): the
 * scheduler's job runs the program's MAPI command, whose licence check refuses; behind it the
 * selected mail is backed up under its mailbox paths and restored; the restore command writes mail
 * back into the store, in place or into another mailbox.
 */
class MapiBackupTest
{
	@TempDir
	File dir;

	/**
	 * The store path is a JVM-wide system property, so it is cleared after every test to keep one
	 * test's store out of the next.
	 */
	@AfterEach
	void clearHost() { System.clearProperty("com.ixdaria.afc.microsoft.mapi.dir"); }

	/**
	 * Writes four messages in three folders across two mailboxes; 00A2 is 500 body lines long. It
	 * then builds the set with the given source paths. The property is set before the set is built
	 * and before any job runs.
	 */
	private AppSetFixture mapiSet(String... sources) throws Exception
	{
		File store = new File(dir, "mapi");
		FileBackupFixture.write(new File(store, "Alice/Inbox/00A1"), "From: bob@example.com\nSubject: Hello\n\nsee you\n");
		FileBackupFixture.write(new File(store, "Alice/Inbox/Projects/00A2"), "Subject: Plan\n\n" + "body\n".repeat(500));
		FileBackupFixture.write(new File(store, "Alice/Sent/00B1"), "Subject: sent\n\nnot selected\n");
		FileBackupFixture.write(new File(store, "Bob/Inbox/00C1"), "Subject: other mailbox\n\n");
		System.setProperty("com.ixdaria.afc.microsoft.mapi.dir", store.getPath());
		return new AppSetFixture(dir, "Microsoft Exchange Mail (MAPI)", "MSExMailboxSettings", "", sources);
	}

	@Test
	void scheduledJobRunsTheMapiCommandUpToItsLicenceCheck() throws Exception
	{
		AppSetFixture app = mapiSet("Alice" + File.separator + "Inbox");

		app.backup("2026-01-01-10-00-00", "");
		assertTrue(app.log.stream().anyMatch(l -> l.contains("LICENSE_IS_INVALID")), app.log.toString());
		// The manager-creation message is absent, so the job got past that step and the refusal
		// comes from the licence check itself.
		assertFalse(app.log.toString().contains("No MAPI backup manager created"), app.log.toString());
		assertFalse(new File(app.f.destination, FileBackupFixture.SET_ID + "/files").exists());
	}

	@Test
	void selectedMailIsBackedUpAndRestored() throws Exception
	{
		AppSetFixture app = mapiSet("Alice" + File.separator + "Inbox");

		// The log is the assertion's failure message, so a failed job shows what it logged.
		assertEquals(JobStatus.SUCCESS, MapiJob.runBehindLicenceCheck(set(app), app.event(), "2026-01-01-10-00-00", FileBackupFixture.DEST_ID), app.log.toString());
		File restored = new File(dir, "restored");
		// Restores everything under the mailbox. Only Inbox, with its Projects subfolder, should
		// come back; Sent and the other mailbox were never selected.
		app.restore(restored, "Alice");
		AppSetFixture.assertSameTree(new File(dir, "mapi/Alice/Inbox"), new File(restored, "Alice/Inbox"));
		assertFalse(new File(restored, "Alice/Sent").exists(), "a folder the set does not select is not backed up");
		assertFalse(new File(restored, "Bob").exists(), "a mailbox the set does not select is not backed up");
	}

	@Test
	void aLaterJobSendsOnlyWhatChangedInTheStore() throws Exception
	{
		AppSetFixture app = mapiSet("Alice" + File.separator + "Inbox");
		assertEquals(JobStatus.SUCCESS, MapiJob.runBehindLicenceCheck(set(app), app.event(), "2026-01-01-10-00-00", FileBackupFixture.DEST_ID), app.log.toString());
		// The message is deleted between the two jobs. The second job should send no new or
		// updated content, and its current backup should drop the deleted message.
		assertTrue(new File(dir, "mapi/Alice/Inbox/00A1").delete());
		app.log.clear();

		assertEquals(JobStatus.SUCCESS, MapiJob.runBehindLicenceCheck(set(app), app.event(), "2026-01-01-11-00-00", FileBackupFixture.DEST_ID), app.log.toString());
		// app.log is a list of lines, so contains matches a whole line. Zero new and zero updated
		// files show the deletion was the only change sent.
		assertTrue(app.log.contains("[info] BS_NEW_FILE_TOTAL [0]") && app.log.contains("[info] BS_UPDATED_FILE_TOTAL [0]"), app.log.toString());
		File restored = new File(dir, "restored");
		app.restore(restored, "Alice");
		assertTrue(new File(restored, "Alice/Inbox/Projects/00A2").isFile());
		assertFalse(new File(restored, "Alice/Inbox/00A1").exists(), "a message gone from the store is gone from the current backup");
	}

	@Test
	void aSelectedMailboxTheStoreLacksFailsTheJob() throws Exception
	{
		// The store has no folder for this mailbox, so the job throws. The mailbox message sits on
		// the cause of the thrown exception, not on the exception itself.
		AppSetFixture app = mapiSet("Carol");

		Exception e = assertThrows(Exception.class, () -> MapiJob.runBehindLicenceCheck(set(app), app.event(), "2026-01-01-10-00-00", FileBackupFixture.DEST_ID));
		assertEquals("Mailbox not found: Carol", e.getCause().getMessage());
		assertFalse(new File(app.f.destination, FileBackupFixture.SET_ID + "/files").exists());
	}

	@Test
	void theRestoreCommandPutsADeletedMessageBackIntoItsFolder() throws Throwable
	{
		AppSetFixture app = mapiSet("Alice" + File.separator + "Inbox");
		assertEquals(JobStatus.SUCCESS, MapiJob.runBehindLicenceCheck(set(app), app.event(), "2026-01-01-10-00-00", FileBackupFixture.DEST_ID), app.log.toString());
		File message = new File(dir, "mapi/Alice/Inbox/00A1");
		// Keeps the original bytes so the in-place restore can be compared byte for byte.
		byte[] bytes = Files.readAllBytes(message.toPath());
		assertTrue(message.delete());

		List<String> errors = restore(app, new RestoreLocation(RestoreLocation.ORIGINAL, ""));
		assertTrue(errors.isEmpty(), errors.toString());
		assertArrayEquals(bytes, Files.readAllBytes(message.toPath()));
		// Sorting makes the listing order fixed. The folder holds exactly the restored message and
		// the untouched Projects subfolder, so the restore added nothing else.
		assertEquals(List.of("00A1", "Projects"), List.of(message.getParentFile().list()).stream().sorted().toList());
	}

	@Test
	void anAlternateRestoreWritesTheFolderIntoTheMailboxTheLocationNames() throws Throwable
	{
		AppSetFixture app = mapiSet("Alice" + File.separator + "Inbox");
		assertEquals(JobStatus.SUCCESS, MapiJob.runBehindLicenceCheck(set(app), app.event(), "2026-01-01-10-00-00", FileBackupFixture.DEST_ID), app.log.toString());

		// An ALTERNATE location whose path names the other mailbox writes the backed-up Inbox
		// there, beside that mailbox's own message.
		List<String> errors = restore(app, new RestoreLocation(RestoreLocation.ALTERNATE, "Bob"));
		assertTrue(errors.isEmpty(), errors.toString());
		AppSetFixture.assertSameTree(new File(dir, "mapi/Alice/Inbox"), new File(dir, "mapi/Bob/Inbox"));
		assertTrue(new File(dir, "mapi/Bob/Inbox/00C1").isFile(), "what the mailbox held stays");
	}

	/** Restores the set's Alice/Inbox to location through RestoreFilesCmd (behind its licence check); the errors it reports. */
	private List<String> restore(AppSetFixture app, RestoreLocation location) throws Throwable
	{
		List<String> errors = Collections.synchronizedList(new ArrayList<String>());
		// The context selects the Inbox folder from the Current backup and uses dir as its restore
		// folder. The anonymous listener appends the text of each error event.
		RestoreContext ctx = FileSetRoundTrip.context(app.f, app.f.project(), List.of(new File("Alice", "Inbox")), "Current", "", dir, new java.util.EventListener() {
			public void onErrorEvent(Object m) { errors.add(String.valueOf(m)); }
		});
		// The location takes the context's destination before it becomes the session, so the
		// restore reads from the destination the backup wrote to.
		location.setDestination(ctx.options.getDestination());
		ctx.setSession(location);
		MapiJob.restoreBehindLicenceCheck(app.f.project(), ctx);
		return errors;
	}

	/**
	 * Reads the set with the fixture's fixed ID from the project's profile, in the form the
	 * MapiJob calls take.
	 */
	private static BackupSetType set(AppSetFixture app) throws Exception
	{
		return app.f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID);
	}
}

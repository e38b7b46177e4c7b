/*
 * Feeds ExchangeEwsRestoreAction a folder of downloaded .eml items laid out as mailbox/folder/item
 * and checks where restoreMailboxes puts them. With a CloudServiceLocation pointing at a local EWS
 * server, the items land in the mailbox folders that server keeps on disk. An item under a folder
 * that is not well known fails, so the status becomes ERROR and the returned count covers only the
 * two items put in. With no service, the tree is copied under the location folder and the job ends
 * STOPPED.
 */
package com.ixdaria.alrero.core.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrero.backupcmd.JobState2;
import com.alrero.backupcmd.JobStatus;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obcs.CloudServiceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.EwsStub;

import java.io.File;
import java.nio.file.Files;

/** Downloaded mail items are put back into their mailbox over EWS (stand-in server), or into the location's folder without a mail service. */
class ExchangeEwsRestoreActionTest
{
	@TempDir
	File dir;

	/**
	 * Builds the action with a restore location in the temp folder whose cloud destination is the
	 * given service, or null, and hooks the job state to the notifier so the final status can be
	 * read.
	 */
	private ExchangeEwsRestoreAction action(Object service, JobState2 state) throws Exception
	{
		ExchangeEwsRestoreAction action = new ExchangeEwsRestoreAction(null, null, null, null, null, null, false, null, null, null);
		RestoreLocation location = new RestoreLocation(RestoreLocation.ALTERNATE, new File(dir, "location").getPath());
		location.setCloudDestination(service);
		action.restoreContext.setSession(location);
		action.restoreContext.notifier.addListener(state);
		return action;
	}

	/**
	 * Writes one small mail per relative path (alice/Inbox/1.eml holds a Subject line naming
	 * 1.eml) and returns the root the paths hang from.
	 */
	private File downloaded(String... items) throws Exception
	{
		File mails = new File(dir, "download");
		for (String item : items)
		{
			File f = new File(mails, item);
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), "Subject: " + f.getName() + "\r\n\r\nbody");
		}
		return mails;
	}

	@Test
	void putsTheItemsIntoTheMailboxOverEws() throws Exception
	{
		// Port 0 lets the server pick a free port, which getPort reads back to build the service
		// URL.
		EwsStub ews = new EwsStub(0, new File(dir, "exchange"), "CORP\\admin", "secret");
		ews.start();
		try
		{
			JobState2 state = new JobState2();
			ExchangeEwsRestoreAction action = action(new CloudServiceLocation("http://127.0.0.1:" + ews.getPort(), "admin", "secret", "CORP", false), state);

			assertEquals(2, action.restoreMailboxes(downloaded("alice/Inbox/1.eml", "alice/Sent Items/2.eml", "alice/Projects/3.eml")));
			File[] inbox = new File(dir, "exchange/alice/inbox").listFiles();
			assertEquals(1, inbox.length);
			assertEquals("Subject: 1.eml\r\n\r\nbody", Files.readString(inbox[0].toPath()));
			assertEquals(1, new File(dir, "exchange/alice/sentitems").listFiles().length);
			// Projects is no well-known folder: that item fails and the restore reports it.
			assertEquals(JobStatus.ERROR, state.status);
		}
		finally
		{
			ews.stop();
		}
	}

	@Test
	void withoutAMailServiceTheItemsGoIntoTheLocationsFolder() throws Exception
	{
		JobState2 state = new JobState2();
		ExchangeEwsRestoreAction action = action(null, state);

		assertEquals(1, action.restoreMailboxes(downloaded("bob/Inbox/1.eml")));
		assertEquals("Subject: 1.eml\r\n\r\nbody", Files.readString(new File(dir, "location/bob/Inbox/1.eml").toPath()));
		assertEquals(JobStatus.STOPPED, state.status);
	}
}

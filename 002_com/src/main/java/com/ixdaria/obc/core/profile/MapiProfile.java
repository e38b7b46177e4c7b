package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The MAPI profile of an Exchange mail backup set for one job: it logs on to each mailbox the set
 * selects (the first element of each selected source). A mailbox the host's store does not hold
 * cannot be logged on to, and the profile is not made.
 */
public final class MapiProfile
{
	private final ArrayList<String> mailboxes = new ArrayList<String>();

	public MapiProfile(ProjectInfo info, BackupSet bset, MAPIExMessageBackupManager manager)
	{
		ArrayList<String> present = new ArrayList<String>(Arrays.asList(manager.listFolders("")));
		for (String source : bset.getSelectedSourceList())
		{
			String mailbox = source.replace('\\', '/').split("/")[0];
			if (!present.contains(mailbox))
			{
				throw new MSExMessageExpt.UserNotFoundExpt("Mailbox not found: " + mailbox);
			}
			if (!mailboxes.contains(mailbox))
			{
				mailboxes.add(mailbox);
			}
		}
	}

	/** The mailboxes logged on to, in the order the set selects them. */
	public ArrayList<String> getMailboxes()
	{
		return mailboxes;
	}
}

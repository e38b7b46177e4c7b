/*
 * Checks that every mailbox a backup set selects appears among the top-level folders the manager
 * lists for the empty path, and throws on the first one that does not.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.Arrays;
import java.util.List;

/**
 * The MAPI profile of an Exchange mail backup set for one job: it logs on to each mailbox the set
 * selects (the first element of each selected source). A mailbox the host's store does not hold
 * cannot be logged on to, and the profile is not made.
 */
public final class MapiProfile
{
	public MapiProfile(ProjectInfo info, BackupSet bset, MAPIExMessageBackupManager manager)
	{
		List<String> mailboxes = Arrays.asList(manager.listFolders(""));
		for (String source : bset.getSelectedSourceList())
		{
			// Backslashes become slashes and the first segment is the mailbox, so
			// "box1\Inbox\Sent" and "box1/Inbox" both check "box1"; List.contains uses equals, so
			// the match is exact and case-sensitive.
			String mailbox = source.replace('\\', '/').split("/")[0];
			if (!mailboxes.contains(mailbox))
			{
				// Thrown on the first missing mailbox, so the sources after it are not checked.
				throw new MSExMessageExpt.UserNotFoundExpt("Mailbox not found: " + mailbox);
			}
		}
	}
}

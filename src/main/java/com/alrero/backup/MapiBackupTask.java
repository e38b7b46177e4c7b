/*
 * Walks an Exchange store through the MAPI manager, folder by folder from each top-level mailbox.
 * Every selected message is saved into the spool folder and recorded twice: as a path in the
 * caller's file list and as a BackupFileLocal under its folder in entries. A folder gets its own
 * entry under its parent only when it, or something below it, is kept. entries therefore maps each
 * folder path to the items and subfolders backed up from it, and getBackupFiles hands out that map
 * after collect has run.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects the mail items of an Exchange mail (MAPI) job: each message of the store that the set
 * selects is saved into the spool folder (by its folder path) and handed over as an entry under its
 * mailbox path, with its folders; a message that cannot be saved is logged and left out.
 */
final class MapiBackupTask extends BackupFileCollector
{
	private final ObcRes messages;
	private final BackupSet backupSet;
	private final BackupSetEvent event;
	private final MAPIExMessageBackupManager manager;
	private final File spoolDir;
	private final HashMap<String, ArrayList<BackupFileLocal>> entries = new HashMap<String, ArrayList<BackupFileLocal>>();

	MapiBackupTask(ObcRes messages, BackupSet bset, BackupSetEvent event, long backupJob, boolean hidden, MAPIExMessageBackupManager manager,
		String tempDir, File spoolDir)
	{
		this.messages = messages;
		this.backupSet = bset;
		this.event = event;
		this.manager = manager;
		this.spoolDir = spoolDir;
	}

	protected void collect(ArrayList<String> files)
	{
		// Emptied first so that messages saved by an earlier run do not linger among this run's
		// files.
		FileUtil.deleteAll(spoolDir);
		// COM is set up for this thread before any store call and torn down in finally, even when
		// listing or saving throws.
		manager.initThreadCOM();
		try
		{
			// The empty folder name lists the mailboxes. Each mailbox starts a tree with parent
			// "", so top-level folder entries gather under the "" key.
			for (String mailbox : manager.listFolders(""))
				collect(mailbox, "", files);
		}
		finally
		{
			manager.termThreadCOM();
		}
	}

	/** The folder and what it holds; true when anything of it is backed up. */
	private boolean collect(String folder, String parent, ArrayList<String> files)
	{
		ArrayList<BackupFileLocal> children = new ArrayList<BackupFileLocal>();
		// The folder's list goes into the map before its subfolders are walked, so their folder
		// entries land in it.
		entries.put(folder, children);
		boolean kept = backupSet.isSelected(folder);
		for (String sub : manager.listFolders(folder))
			kept |= collect(folder + File.separator + sub, folder, files);
		for (String mailId : manager.listMessages(folder))
		{
			String path = folder + File.separator + mailId;
			if (!backupSet.isSelected(path))
				continue;
			try
			{
				// The message is saved under spoolDir/folder with the mail ID as its name, and the
				// saved file is then read for its headers.
				File saved = new File(manager.saveToMessage(folder, mailId, new File(spoolDir, folder).getPath(), mailId));
				children.add(createMailEntry(path, mailId, saved));
				files.add(path);
				kept = true;
			}
			catch (MSExMessageExpt e)
			{
				// A failed save only warns: the message is left out of both lists and does not
				// make its folder kept.
				event.fireLogWarnEvent(messages.getMessage("UNEXPECTED_EXCEPTION") + ": " + e.getMessage() + ", " + messages.getMessage("MAIL") + " = \"" + path + "\"");
			}
		}
		if (kept)
		{
			// Example, with / as separator: a selected message m1 in A/Inbox makes A/Inbox kept,
			// which adds its entry to entries["A"]. A is then kept too, and its entry goes under
			// entries[""]. The file list gets A/Inbox/m1.
			if (!entries.containsKey(parent))
				entries.put(parent, new ArrayList<BackupFileLocal>());
			entries.get(parent).add(createFolderEntry(folder));
		}
		return kept;
	}

	protected HashMap getBackupFiles()
	{
		return entries;
	}

	private static BackupFileLocal createFolderEntry(String path)
	{
		// A folder entry of type "T", named by the last part of its path, with the remaining
		// fields left empty, "0" or -1.
		BackupFileLocal bfl = new BackupFileLocal("T", "", path, "0", -1L, "", false, "", 0L, 0L, "", -1, -1, "", "", "", "", "", "", "", "",
			"", "0", "", new File(path).getName(), path, "");
		bfl.setFileSystemObjectType((byte) 0);
		bfl.setFileSystemObjectTargetPath("");
		return bfl;
	}

	/** A saved message under its mailbox path, with its mail ID and the sender, recipients and subject of its headers. */
	private static BackupFileLocal createMailEntry(String path, String mailId, File saved)
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		try (BufferedReader r = new BufferedReader(new FileReader(saved)))
		{
			// Header lines run up to the first empty line. A line without a colon, or one that
			// starts with a colon, is passed over.
			for (String line = r.readLine(); line != null && line.length() > 0; line = r.readLine())
			{
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		catch (IOException e)
		{
			// a message without readable headers keeps empty mail fields
		}
		// The saved file's length fills two size positions and, as text, one more; its
		// modification time, as text, is the entry's time.
		long size = saved.length();
		BackupFileLocal bfl = new BackupFileLocal("F", "", path, Long.toString(saved.lastModified()), -1L, "", false, "", size, size, "", -1, -1, "", mailId,
			value(headers, "from"), value(headers, "to"), value(headers, "subject"), "", value(headers, "date"), "", "", Long.toString(size), "",
			mailId, saved.getPath(), "");
		bfl.setFileSystemObjectTargetPath("");  // a mail item, not a link: restored under its display path
		return bfl;
	}

	private static String value(HashMap<String, String> headers, String name)
	{
		// A header the message lacks gives an empty field rather than null.
		String v = headers.get(name);
		return v == null ? "" : v;
	}
}

/*
 * Walks a folder of downloaded mail, opening one handler per mailbox folder and handing it every
 * file below, together with the path of the mail folder the file lies in. A failure of a single
 * item is logged through the restore context and left out of the count, so the total is what
 * actually went back.
 */
package com.ixdaria.obx.core.action;

import com.ixdaria.alrero.core.action.GenericRestoreAction;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obcs.AppSettings;
import com.ixdaria.obcs.OsEnvironment;
import com.ixdaria.obx.core.backup.file.MailboxHandler;
import com.ixdaria.obx.core.profile.BackupProfile;
import com.ixdaria.obx.core.profile.JvProfile;
import com.ixdaria.obx.ui.AdvancedConfirmController;

import java.io.File;
import java.io.IOException;

/**
 * A mail restore: puts the downloaded mail items back into their mailboxes, each mailbox through
 * the handler the subclass creates for it.
 */
public abstract class MailRestoreAction extends GenericRestoreAction
{
	public MailRestoreAction(UserProfile p, String bsDesc, OsEnvironment env, JvProfile jvProfile, BackupProfile bProfile, AppSettings config, boolean enableConfirm, AdvancedConfirmController.OPTION defConfirmOpt, AdvancedConfirmController.OPTION defAfterAppActOpt, AdvancedConfirmController.OPTION defIfSysOverwriteOpt) throws Exception
	{
		super(p, bsDesc, env, jvProfile, bProfile, config, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
	}

	protected abstract MailboxHandler createMailboxHandler(String mailboxName);

	/**
	 * Restores the mail items under dir: each folder of dir is a mailbox, and each file below it
	 * an item of the mail folder it lies in. An item that fails is logged and the rest go on;
	 * returns the number restored.
	 */
	public int restoreMailboxes(File dir)
	{
		int restored = 0;
		// Only directories count as mailboxes, so files lying directly in dir are ignored;
		// listFiles gives null when dir is missing or is not a directory.
		File[] mailboxes = dir.listFiles(File::isDirectory);
		if (mailboxes == null)
		{
			return 0;
		}
		for (File mailbox : mailboxes)
		{
			MailboxHandler handler = createMailboxHandler(mailbox.getName());
			try
			{
				restored += restoreFolder(handler, mailbox, "");
			}
			finally
			{
				// The handler is closed even when a mailbox's walk throws.
				handler.close();
			}
		}
		return restored;
	}

	private int restoreFolder(MailboxHandler handler, File dir, String folder)
	{
		int restored = 0;
		File[] files = dir.listFiles();
		if (files == null)
		{
			return 0;
		}
		for (File f : files)
		{
			// A folder of "" marks the mailbox's top, so its items get bare names; for example,
			// alice/Inbox/Sub/a.eml reaches restore with folder "Inbox/Sub" and is logged as
			// "Inbox/Sub/a.eml".
			String path = "".equals(folder) ? f.getName() : folder + "/" + f.getName();
			if (f.isDirectory())
			{
				restored += restoreFolder(handler, f, path);
				continue;
			}
			try
			{
				// The handler gets the item's folder, not the item's own path; only an IOException
				// is caught here, and any other exception propagates out of restoreMailboxes after
				// the handler is closed.
				handler.restore(folder, f);
				restored++;
			}
			catch (IOException e)
			{
				restoreContext.notifier.error(restoreContext.res.getMessage("RESTORE_FILE_FAIL", path) + " (" + e.getMessage() + ")");
			}
		}
		return restored;
	}
}

/*
 * Holds a renderer base whose getters turn a folder's RestoreFile fields into cell text. Every
 * getter returns an empty string rather than null when the folder or a field is missing, and
 * several of them reuse one stored field under another name.
 */
package com.ixdaria.alrero.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.io.IOException;

/**
 * The Exchange Online restore browser; in this build it holds only its table renderer, which the
 * Microsoft 365 browser (JOffice365NewRestorer) extends. The renderer's cells show an item by what the backup
 * stored of it: a mail item's sender, recipients, subject and sent/received times (the index's
 * mail fields), a calendar item's or task's start and end (kept as the sent and received times),
 * and a file's name, time and size.
 */
public final class JOffice365ExchangeOnlineRestorer
{
	/**
	 * The constructor is private, so the class only serves as a holder for the nested renderer.
	 */
	private JOffice365ExchangeOnlineRestorer()
	{
	}

	public abstract static class Office365ExchangeOnlineRestorerTableCellRenderer extends ExplorerTreeCellRenderer
	{
		private static String text(String s)
		{
			return s == null ? "" : s;
		}

		private static RestoreFile file(Office365Folder folder)
		{
			return folder == null ? null : folder.getRestoreFile();
		}

		protected String getSubject(Office365Folder folder)
		{
			RestoreFile f = file(folder);
			if (f == null)
			{
				return "";
			}
			String subject = f.getMailSubject();
			// An item without a subject falls back to the display name, which in turn falls back
			// to the file name.
			return subject == null || "".equals(subject) ? getDisplayName(folder) : subject;
		}

		protected String getSender(Office365Folder folder)
		{
			RestoreFile f = file(folder);
			return f == null ? "" : text(f.getMailFrom());
		}

		protected String getRecipients(Office365Folder folder)
		{
			RestoreFile f = file(folder);
			return f == null ? "" : text(f.getMailTo());
		}

		protected String getEmail(Office365Folder folder)
		{
			// Email, author and sender all show the same mail-from field.
			return getSender(folder);
		}

		protected String getSentTime(Office365Folder folder)
		{
			RestoreFile f = file(folder);
			return f == null ? "" : text(f.getMailSentDate());
		}

		protected String getCreationTime(Office365Folder folder)
		{
			RestoreFile f = file(folder);
			return f == null ? "" : text(f.getMailReceivedDate());
		}

		/**
		 * Start time and start date show the sent-date text; end time and due date show the
		 * received-date text.
		 */
		protected String getStartTime(Office365Folder folder)
		{
			return getSentTime(folder);
		}

		protected String getEndTime(Office365Folder folder)
		{
			return getCreationTime(folder);
		}

		protected String getStartDate(Office365Folder folder)
		{
			return getSentTime(folder);
		}

		protected String getDueDate(Office365Folder folder)
		{
			return getCreationTime(folder);
		}

		protected String getLastModified(Office365Folder folder)
		{
			RestoreFile f = file(folder);
			// The mail dates are shown as stored text, but this time is a long formatted through
			// formatDate, so a value of 0 gives an empty string.
			return f == null ? "" : formatDate(f.getLongLastModified());
		}

		/** The time of the entry's version in the restore set's chosen job. */
		protected String getModifiedTime(Office365Folder folder, RestoreSet restoreSet) throws IOException
		{
			return getLastModified(folder);
		}

		protected String getSizeText(Office365Folder folder)
		{
			// Folders get an empty string, because formatSize returns nothing for directories.
			return formatSize(folder);
		}

		protected String getTeamsItemName(Office365Folder folder)
		{
			return getDisplayName(folder);
		}

		/**
		 * The shared-on column shows the last-modified time.
		 */
		protected String getSharedOn(Office365Folder folder)
		{
			return getLastModified(folder);
		}

		protected String getAuthor(Office365Folder folder)
		{
			return getSender(folder);
		}

		protected String getTeamsSize(Office365Folder folder)
		{
			return formatSize(folder);
		}
	}
}

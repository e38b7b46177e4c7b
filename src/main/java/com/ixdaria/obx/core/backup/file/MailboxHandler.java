/*
 * Access to one mailbox during a restore: items go in by folder path through restore, and close
 * ends the access once the restore is done.
 */
package com.ixdaria.obx.core.backup.file;

import java.io.File;
import java.io.IOException;

/**
 * The access to one mailbox that a mail restore puts items back through.
 */
public interface MailboxHandler
{
	/** Puts the item (a MIME message file) into the mail folder of that path ("Inbox", "Inbox/Sub"). */
	void restore(String folder, File item) throws IOException;

	void close();
}

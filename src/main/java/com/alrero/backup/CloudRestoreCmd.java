/*
 * Wires a restore set, its destination, key and key dialog into a RestoreContext. run then starts
 * a DownloadFileSetTree in the context's downloader and consumes its queue in the calling thread
 * through restoreFiles. Each dequeued set is expanded so that link targets come first, mapped to a
 * path under the destination folder and restored by the FileRestorer from createRestoreFile.
 * Subclasses change the restore by overriding restoreFiles or createRestoreFile.
 */
package com.alrero.backup;

import com.alrero.backupcmd.OverwriteChoice;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.profile.DialogControllers;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.FileRestorer;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreOptions;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Restores the selected files of a restore set from one destination on the program's restore run
 * (RestoreContext): the download sets as DownloadFileSetTree collects them, each restored by the
 * restorer that createRestoreFile makes. The base puts them as files under the location's folder;
 * an application's restore (Lotus) overrides restoreFiles.
 */
public class CloudRestoreCmd
{
	protected static final OverwriteChoice YES_TO_ALL_OPTIONTYPE = OverwriteChoice.YES_TO_ALL;

	/**
	 * The state of the run, shared by the tree, the downloader and every restorer.
	 */
	protected final RestoreContext context = new RestoreContext();

	/** A restore of set's selected files from dest to location, opening the files with the set's own encryption key. */
	public CloudRestoreCmd(RestoreSet set, String server, RestoreLocation location, DialogControllers controllers, RestoreOptions options,
			AbstractDestination dest)
	{
		context.restoreSet = set;
		// The restore set also serves as the context's cloud context.
		context.cloudContext = set;
		context.backupSet = set.getBackupSet();
		// The destination goes onto the location before it becomes the session, and onto the
		// options as well.
		location.setDestination(dest);
		context.setSession(location);
		context.options.setDestination(dest);
		String key = context.backupSet.getEncryptionKey();
		// Only a non-empty set key is added, so the key store then starts with the set's own key.
		if (key != null && !"".equals(key))
			context.keyStore.add(key);
		// Without controllers the context's dialog is left as it is.
		if (controllers != null)
			context.dialog = controllers.getKeyDialog();
	}

	/** The run's events (log, warnings, errors, progress) go to listener. */
	public final void addListener(java.util.EventListener listener)
	{
		context.eventDispatcher.addListener(listener);
	}

	/** Runs the restore: the download sets are collected in the background while restoreFiles restores them. */
	public void run() throws Exception
	{
		DownloadFileSetTree tree = new DownloadFileSetTree(context, "DownloadSetTree");
		try {
			// The tree collects sets on the downloader while this thread restores them in
			// restoreFiles.
			context.downloader.submit(tree, "[CloudRestoreCmd.run] DownloadFileSetTree");
			restoreFiles(tree, context.getLocation().getPath(), context.restoreSet.getSortedSelectedFiles());
			// An error of the tree surfaces only after restoreFiles has drained the queue, wrapped
			// with the same message.
			if (tree.getError() != null)
				throw new Exception(tree.getError().getMessage(), tree.getError());
		} finally {
			// The tree is closed and the context stopped even when restoring throws or is
			// interrupted.
			tree.close();
			context.stop();
		}
	}

	/** Restores each set of the queue (a link's target first) under destination, until the queue is done. */
	protected void restoreFiles(DownloadFileSetTree queue, String destination, Collection files) throws Exception
	{
		// Keeps going until the tree is finished, its queue is empty and the downloader has no
		// active task; all three must hold.
		while (!(queue.isFinished() && queue.isQueueEmpty() && context.downloader.getActiveCount() <= 0)) {
			// Checked on every pass, so an interruption ends the restore with a localised
			// UserInterruptedException.
			if (context.isInterrupted())
				throw new UserInterruptedException(context.messages.getMessage("USER_INTERRUPTED"));
			if (queue.isQueueEmpty()) {
				// Polls every 100 ms while the tree has nothing queued yet.
				new Sleeper().sleep(100L);
				continue;
			}
			List sets = new ArrayList();
			// For a link L to T, itself a link to U, the list is [U, T, L], so targets are
			// restored before their links.
			expandFileSet(queue.next(), sets);
			for (Object o : sets) {
				DownloadFileSet set = (DownloadFileSet) o;
				// The set's canonical path is moved from the context's base path to under
				// destination.
				File file = RestoreFileSet.resolveRestoreFile(set.getCanonicalPath(), context.basePath, destination);
				// The base passes no block databases; each restorer runs to completion before the
				// next one starts.
				createRestoreFile(set, file, file.getAbsolutePath(), null, null).run();
			}
		}
	}

	/**
	 * Hook for the restorer of one set; the base ignores both block database arguments.
	 */
	protected FileRestorer createRestoreFile(DownloadFileSet set, File destFile, String destPath, BlockDB blockDB, BlockDB blockMetaDB)
	{
		return new FileRestorer(context, set, destFile, destPath);
	}

	/** Adds set to list, after the set of its link target (and that one's target, ...). */
	protected final void expandFileSet(DownloadFileSet set, List list)
	{
		if (set.getTarget() != null)
			expandFileSet(set.getTarget(), list);
		list.add(set);
	}
}

/*
 * Walks the folder tree below the metadata file's parent depth first, using the subclass's
 * listFolder. It stops with false at the first deleted folder or at a folder from a later job,
 * logging the reason through the subclass's log.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.bfs.RestoreFile;

import java.io.IOException;
import java.util.Collection;

/**
 * Checks that a SharePoint meta folder in a backup is complete: no folder of the tree below the
 * folder holding the given metadata file is missing from the backup (marked deleted), and none was
 * backed up by a later job than the metadata (which would leave the metadata outdated).
 */
public abstract class MetaFolderChecker
{
	private final RestoreFile metaFile;

	public MetaFolderChecker(RestoreFile metaFile)
	{
		this.metaFile = metaFile;
	}

	protected abstract Collection<RestoreFile> listFolder(String folderPath) throws IOException;

	protected abstract void log(String message);

	public boolean isComplete() throws IOException
	{
		return isComplete(metaFile.getParent(), metaFile);
	}

	private boolean isComplete(String folder, RestoreFile meta) throws IOException
	{
		for (RestoreFile rf : listFolder(folder)) {
			// Files are skipped; only folders are checked and walked into.
			if (!rf.isDir()) {
				continue;
			}
			if (rf.isDeleted()) {
				log("[MetaFolderChecker] Missing folder " + rf.getFullPath() + " of metadata " + meta.getFullPath());
				return false;
			}
			// Job names compare as plain strings, so "B" counts as later than "A". A missing job
			// reads as "", which is never later than another job.
			if (job(rf).compareTo(job(meta)) > 0) {
				log("[MetaFolderChecker] Outdated metadata " + meta.getFullPath() + ": " + rf.getFullPath() + " is from job " + rf.getBackupJob());
				return false;
			}
			if (!isComplete(rf.getFullPath(), meta)) {
				return false;
			}
		}
		return true;
	}

	private static String job(RestoreFile rf)
	{
		return rf.getBackupJob() != null ? rf.getBackupJob() : "";
	}
}

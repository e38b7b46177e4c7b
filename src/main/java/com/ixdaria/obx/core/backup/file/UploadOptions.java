/*
 * Holds three settings an index upload reads: the backup set, direct or mirror transfer, and
 * whether the destination's extra files are removed. getDestinationPath gives the target folder,
 * and subclasses such as UploadHook override it. The static helpers give a TransferMonitor for
 * either mode and the file filter that picks the index's database files.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.TransferMonitor;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.io.FileFilter;

/**
 * Where and how an index is uploaded to a destination: into the index folder of the set there,
 * directly (file by file) or as a mirror of the local index folder, with the destination's files
 * the local folder no longer holds removed.
 */
public class UploadOptions
{
	protected final BackupSet backupSet;
	private final boolean mirrorUpload;
	private final boolean deleteExtraFiles;

	public UploadOptions(BackupSet backupSet)
	{
		// The public constructor always gives a direct upload that removes extra files; mirror
		// mode is reached only through the protected constructor.
		this(backupSet, false, true);
	}

	protected UploadOptions(BackupSet backupSet, boolean mirrorUpload, boolean deleteExtraFiles)
	{
		this.backupSet = backupSet;
		this.mirrorUpload = mirrorUpload;
		this.deleteExtraFiles = deleteExtraFiles;
	}

	public boolean isMirrorUpload()
	{
		return mirrorUpload;
	}

	public boolean isDeleteExtraFiles()
	{
		return deleteExtraFiles;
	}

	/** The folder on the destination the index goes to: the index's own folder there. */
	public String getDestinationPath(RemoteBDB$Cloud cloud, CloudManager cloudManager)
	{
		return cloud.getSubIndexFolder(cloudManager, null);
	}

	/** A monitor for an upload: a mirror of a folder, or single files. */
	public static TransferMonitor createMonitor(boolean mirror, String callerId)
	{
		return new TransferMonitor(mirror, callerId);
	}

	/** The files of a local index folder that make the index (the database, not its sub-folders). */
	public static FileFilter getIndexFileFilter()
	{
		return new FileFilter()
		{
			public boolean accept(File f)
			{
				// Only regular files whose name ends in ".db", compared case-sensitively, pass:
				// "index.DB" is rejected, and so is any folder, even one named "x.db".
				return f.isFile() && f.getName().endsWith(".db");
			}
		};
	}

	/** The files of the backup-info folder: its databases, as in an index folder. */
	public static FileFilter getDbFileFilter()
	{
		// Returns a new filter equal to the index filter, so both select exactly the same files.
		return getIndexFileFilter();
	}
}

/*
 * Carries the records one delta works on as a DeltaContext; the three values are fixed at
 * construction and only returned after that.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.delta.DeltaChanges;
import com.ixdaria.afc.delta.DeltaOption;
import com.ixdaria.obcs.DeltaContext;

import java.io.InputStream;

/**
 * The context of one file's delta: the record of its last backup (null for a full one), the
 * local record being backed up and the path shown. No ranges are known beyond what the delta
 * stream itself reads.
 */
public class BackupUpdater extends DeltaContext
{
	private final BackupFile sourceFile;
	private final BackupFile localFile;
	private final String displayPath;

	public BackupUpdater(BackupFile sourceFile, BackupFile localFile, String displayPath)
	{
		this.sourceFile = sourceFile;
		this.localFile = localFile;
		this.displayPath = displayPath;
	}

	public BackupFile getSourceFile()
	{
		return sourceFile;
	}

	public BackupFile getLocalFile()
	{
		return localFile;
	}

	public String getDisplayPath()
	{
		return displayPath;
	}

	@Override
	protected DeltaChanges changes(DeltaOption option, InputStream in)
	{
		// Answers null whatever the option and stream.
		return null;
	}
}

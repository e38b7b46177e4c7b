/*
 * Attaches a restorer to a restore file built from an existing RestoreFile through the superclass
 * constructor; getRestoreFileSet() hands the restorer back, null when none was given.
 */
package com.ixdaria.obx.core.restore.file.cdc.output;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.rset.file.FileRestorer;

/**
 * A file of a CDC restore with the restorer that restores it whole when it is not kept in chunks
 * (null when there is none).
 */
public class RestoreFileInfo extends RestoreFile
{
	private final FileRestorer restorer;

	public RestoreFileInfo(RestoreFile file, FileRestorer restorer)
	{
		super(file);
		this.restorer = restorer;
	}

	public FileRestorer getRestoreFileSet()
	{
		return restorer;
	}
}

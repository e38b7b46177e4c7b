/*
 * Carries what OutputManager.open() needs to create a file's output: the file handed to
 * createOutput(), and a partial file to go on in, which open() uses instead of allocating one.
 */
package com.ixdaria.obx.core.restore.file.cdc.output;

import com.ixdaria.afc.bfs.RestoreFile;

import java.io.File;

/**
 * A request to open the output of a file: the file, and the partial file an earlier pass left
 * (null for none).
 */
public class OutputRequest
{
	private final RestoreFile file;
	private final File partialFile;

	public OutputRequest(RestoreFile file, File partialFile)
	{
		this.file = file;
		this.partialFile = partialFile;
	}

	public RestoreFile getFile()
	{
		return file;
	}

	public File getPartialFile()
	{
		return partialFile;
	}
}

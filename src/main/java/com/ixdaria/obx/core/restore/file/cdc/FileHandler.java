/*
 * Restores one file whole: it opens the file's source reader and passes it to
 * restoreChunkedBakFile, together with a SeqWrite of the file and no chunk info.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.bfs.RestoreFile;

/**
 * Restores a file whole: its chunks read in order and written on the calling thread (a
 * sequential write).
 */
public class FileHandler
{
	private final RestoreFileSet fileSet;

	FileHandler(RestoreFileSet fileSet)
	{
		this.fileSet = fileSet;
	}

	public void restore(RestoreFile file) throws Exception
	{
		fileSet.restoreChunkedBakFile(fileSet.createSourceReader(file), new SeqWrite(file, null));
	}
}

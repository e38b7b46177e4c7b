/*
 * Reads the data of one RestoreFile straight through the source factory. Its id is "file:", the
 * backup job and the canonical path, and it is never cacheable, whatever the shared-block flag
 * says.
 */
package com.ixdaria.obx.core.restore.file.cdc.source;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.obx.core.restore.file.cdc.SourceFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The chunks of one restore file, read in order: the file's own data, read once.
 */
public class FileSource extends SourceReader
{
	private final RestoreFile file;

	public FileSource(SourceFactory factory, BackupFileCloud access, RestoreFile file)
	{
		super(factory, access);
		this.file = file;
	}

	public String getId()
	{
		return "file:" + file.getBackupJob() + ":" + file.getCanonicalPath();
	}

	public String getName()
	{
		return file.getCanonicalPath();
	}

	public boolean isCacheable(boolean isSharedBlock)
	{
		return false;
	}

	public RestoreFile getFile()
	{
		return file;
	}

	protected InputStream open() throws IOException
	{
		return factory.open(access, file);
	}
}

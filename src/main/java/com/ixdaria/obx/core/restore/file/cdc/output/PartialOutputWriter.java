/*
 * Writes into the partial file given by setPartialFile(), which must be set before the first write
 * because getOutputFile() returns it; OutputManager.open() sets it. Once the data is complete, the
 * task from getWriteTask() moves the partial file onto the target, replacing any file already
 * there.
 */
package com.ixdaria.obx.core.restore.file.cdc.output;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * An output written into a partial file first; once it holds the whole file, its write task puts
 * it in place of the target.
 */
public class PartialOutputWriter extends OutputWriter
{
	private final File target;
	private File partialFile;

	public PartialOutputWriter(File target)
	{
		this.target = target;
	}

	/** The folder for the partial file (null: the restore's own temporary folder). */
	public File getTempDir()
	{
		return null;
	}

	public File getPartialFile()
	{
		return partialFile;
	}

	public void setPartialFile(File partialFile)
	{
		this.partialFile = partialFile;
	}

	@Override
	protected File getOutputFile()
	{
		return partialFile;
	}

	@Override
	public WriteTask getWriteTask()
	{
		return new WriteTask()
		{
			public void run()
			{
				try
				{
					// The target's folder may not exist yet, and the move needs it; checked
					// failures are wrapped because Runnable.run() cannot throw them.
					File dir = target.getAbsoluteFile().getParentFile();
					if (dir != null)
						dir.mkdirs();
					Files.move(partialFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			}
		};
	}
}

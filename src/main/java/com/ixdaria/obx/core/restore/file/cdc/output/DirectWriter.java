/*
 * Output that writes its target file directly rather than through a partial copy.
 */
package com.ixdaria.obx.core.restore.file.cdc.output;

import java.io.File;

/**
 * An output written straight into its target file. It is ready as soon as the target can be
 * written.
 */
public class DirectWriter extends OutputWriter
{
	private final File target;

	public DirectWriter(File target)
	{
		this.target = target;
	}

	@Override
	protected File getOutputFile()
	{
		return target;
	}

	@Override
	public boolean isReady()
	{
		File dir = target.getAbsoluteFile().getParentFile();
		// Creates missing parent folders as a side effect. The output is ready when the folder
		// exists and the target is either absent or writable.
		return dir != null && (dir.isDirectory() || dir.mkdirs()) && (!target.exists() || target.canWrite());
	}
}

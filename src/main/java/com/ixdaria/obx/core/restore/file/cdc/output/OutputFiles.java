/*
 * Static helper that cannot be instantiated; register marks a file for deletion when the JVM exits
 * normally.
 */
package com.ixdaria.obx.core.restore.file.cdc.output;

import java.io.File;

/**
 * The partial files the restore creates: each is removed when the program ends, unless it was put
 * in place (renamed) before.
 */
public final class OutputFiles
{
	private OutputFiles()
	{
	}

	public static void register(File file)
	{
		file.deleteOnExit();
	}
}

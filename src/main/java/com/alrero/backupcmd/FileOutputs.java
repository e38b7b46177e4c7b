/*
 * Adds path-string forms over the inherited open(File); create first makes sure the parent folder
 * exists.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.io.FileOutputStreams;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output streams of local files (afc.io.FileOutputStreams) in the forms the backup and restore
 * code opens them: by path, and created anew.
 */
public final class FileOutputs extends FileOutputStreams
{
	public static OutputStream open(String path) throws IOException
	{
		return open(new File(path));
	}

	/**
	 * A new, empty file (an existing one is replaced; missing parent folders are made).
	 */
	public static OutputStream create(String path) throws IOException
	{
		File f = new File(path);
		// getAbsoluteFile comes first, so a bare name such as "out.dat" gets the working folder as
		// its parent instead of null.
		File parent = f.getAbsoluteFile().getParentFile();
		// Folders are made only when the parent is not a folder yet, and the result of mkdirs is
		// not checked.
		if (parent != null && !parent.isDirectory()) parent.mkdirs();
		return open(f);
	}
}

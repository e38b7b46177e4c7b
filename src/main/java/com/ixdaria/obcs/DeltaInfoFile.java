/*
 * Reads and writes a backup file's delta info as UTF-8 text. The path is the file's checksum file
 * name plus ".deltainfo", and of gives that path to both read and write.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.bfs.BackupFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The delta info of a VM disk backup file, kept beside its checksum file (".deltainfo"): what the
 * next incremental backup of the disk starts from.
 */
public class DeltaInfoFile
{
	static File of(BackupFile file)
	{
		return new File(file.getChecksumFile() + ".deltainfo");
	}

	/**
	 * @return the text, or null when the file has none
	 * @throws UncheckedIOException if it cannot be read
	 */
	public static String read(BackupFile file)
	{
		File f = of(file);
		try
		{
			// A path that is missing or is a directory reads as null, not as an error.
			return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static void write(BackupFile file, String text) throws IOException
	{
		// Files.write with no options creates the file or truncates it, so earlier text is
		// replaced.
		Files.write(of(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}

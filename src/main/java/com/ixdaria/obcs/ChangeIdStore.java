/*
 * Writes two lines, the current change id and then the next one, each ending in a newline, as
 * UTF-8 into a file whose name is the backup file's checksum file plus ".changeid".
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.bfs.BackupFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saves the change ids of a VM disk backup beside its checksum file (".changeid"): the one the
 * backup was taken at, then the one the next backup asks changes since.
 */
public class ChangeIdStore
{
	public static void save(BackupFile file, String currentChangeId, String nextChangeId) throws IOException
	{
		// Files.write with no options creates or truncates the file, so each save replaces the
		// earlier ids; a null id is written as the text "null".
		Files.write(new File(file.getChecksumFile() + ".changeid").toPath(), (currentChangeId + "\n" + nextChangeId + "\n").getBytes(StandardCharsets.UTF_8));
	}
}

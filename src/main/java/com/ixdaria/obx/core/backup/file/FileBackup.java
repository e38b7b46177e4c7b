/*
 * Stores and lists backups as plain files under one root folder. backup writes a stream to
 * folder/fullPath, replacing any earlier copy. listBackupFiles walks a subtree and builds
 * completed BackupFile records for the given job, sorted by path. Both use the same layout, so a
 * file backed up as a/b.txt is listed with full path a/b.txt.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupFileKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.stream.Stream;

/**
 * The files of a backup set at a destination folder: each backed-up file is kept at its full path
 * below the folder, and the files of the earlier backups are listed from there.
 */
public class FileBackup
{
	private final File folder;
	private final String backupJob;

	public FileBackup(File folder, String backupJob)
	{
		this.folder = folder;
		this.backupJob = backupJob;
	}

	/** The backed-up files below path ("" for all), by full path. */
	public BackupFileIterator listBackupFiles(String path)
	{
		ArrayList<BackupFile> files = new ArrayList<BackupFile>();
		// A null path lists the whole folder. A missing path, or one that is not a directory,
		// gives an empty iterator rather than an error.
		Path top = new File(folder, path == null ? "" : path).toPath();
		if (Files.isDirectory(top))
		{
			try (Stream<Path> s = Files.walk(top))
			{
				// Sorting the walked paths gives a stable listing in path order; for example, a/b
				// comes before a/c.
				s.filter(Files::isRegularFile).sorted().forEach(p -> {
					BackupFile bf = new BackupFile();
					// The full path is relative to the root and always uses '/', so a\b.txt on
					// Windows becomes a/b.txt.
					bf.setFullPath(folder.toPath().relativize(p).toString().replace(File.separatorChar, '/'));
					bf.setType(BackupFile.TYPE_FILE);
					bf.setFileSize(p.toFile().length());
					// The modification time is stored as a decimal string of milliseconds.
					bf.setLastModified(Long.toString(p.toFile().lastModified()));
					bf.setBackupJob(backupJob);
					bf.setCompleted(true);
					bf.setKey(new BackupFileKey(backupJob, bf));
					files.add(bf);
				});
			}
			catch (IOException e)
			{
				// An I/O failure during the walk is rethrown unchecked, so the caller gets no
				// partial listing.
				throw new IllegalStateException("Cannot list \"" + top + "\": " + e.getMessage(), e);
			}
		}
		return new BackupFileIterator(files.iterator(), null);
	}

	/** Backs up data as the file at fullPath. */
	public void backup(String fullPath, InputStream data) throws IOException
	{
		File target = new File(folder, fullPath);
		// Missing parent folders are created first. A fullPath with no folder part still has the
		// root folder as its parent.
		target.getParentFile().mkdirs();
		// REPLACE_EXISTING overwrites an earlier backup at the same path. Files.copy reads the
		// stream to its end but does not close it, so the caller still owns it.
		Files.copy(data, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}

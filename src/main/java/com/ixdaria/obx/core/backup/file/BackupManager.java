/*
 * Reads items by path. The default methods treat a path as a local file, so an implementation
 * needs to override them only when its items are not local files.
 */
package com.ixdaria.obx.core.backup.file;

/**
 * The backup manager of a set's application as the set's source pages open it (through
 * BackupManagerFactory): each page takes the manager of its own application.
 */
public interface BackupManager
{
	/** The data of an item (by default a file of this machine). */
	default java.io.InputStream getInputStream(String path) throws java.io.IOException
	{
		return new java.io.FileInputStream(path);
	}

	/** The modification time and size of an item (by default a file of this machine). */
	default com.ixdaria.afc.cloud.FileAttribute getFileAttribute(String path) throws java.io.IOException
	{
		java.io.File f = new java.io.File(path);
		// Throws instead of returning attributes, because File reports 0 for both the time and the
		// length of a missing file.
		if (!f.exists()) throw new java.io.FileNotFoundException(path);
		return new com.ixdaria.afc.cloud.FileAttribute(f.getName(), f.isDirectory() ? com.ixdaria.afc.cloud.FileSystemObjectType.DIRECTORY
			: com.ixdaria.afc.cloud.FileSystemObjectType.FILE, f.lastModified(), f.length(), 0);
	}
}

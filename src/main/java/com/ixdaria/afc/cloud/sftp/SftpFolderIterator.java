/*
 * Drops "." and ".." from a raw listing at construction, then builds one attribute per next call.
 * Each call joins folder and name into a path, tries stored gzip name parsing for files, falls
 * back to an SFtpFileAttribute, and caches the result. attach is needed before iterating for error
 * reports and caching, since both happen only with a manager.
 */
package com.ixdaria.afc.cloud.sftp;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;

import com.jcraft.jsch.ChannelSftp;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Iterates over the entries of one SFTP folder listing (ChannelSftp.ls), as FileAttribute
 * objects. With gzip set, file names are parsed as stored names (name.size.modified.gz); a name
 * that does not parse is reported and listed as it is. Each entry is put in the manager's
 * attribute cache under its full path.
 */
public final class SftpFolderIterator extends FolderIterator
{
	private final String folder;

	private final boolean gzip;

	private final boolean encrypt;

	private final List<ChannelSftp.LsEntry> entries = new ArrayList<ChannelSftp.LsEntry>();

	private int index = 0;

	private SftpManager manager;

	private SftpFolderIterator(String folder, boolean gzip, boolean encrypt, Vector files)
	{
		this.folder = folder;
		this.gzip = gzip;
		this.encrypt = encrypt;
		if (files != null) {
			for (Object o : files) {
				// The raw Vector must hold only LsEntry objects; any other element fails with a
				// ClassCastException here.
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
				if (!".".equals(entry.getFilename()) && !"..".equals(entry.getFilename())) {
					entries.add(entry);
				}
			}
		}
	}

	/**
	 * The second argument is accepted but not used. A null listing gives an empty iterator.
	 */
	public static SftpFolderIterator create(String folder, boolean ignored, boolean gzip, boolean encrypt, Vector files)
	{
		return new SftpFolderIterator(folder, gzip, encrypt, files);
	}

	public final void attach(SftpManager manager)
	{
		this.manager = manager;
	}

	@Override
	public final boolean hasNext()
	{
		return index < entries.size();
	}

	@Override
	public final Object next()
	{
		if (index >= entries.size()) {
			throw new NoSuchElementException("[SftpFolderIterator.next] no more elements");
		}
		// index advances before the entry is processed, so each entry is returned at most once.
		ChannelSftp.LsEntry entry = entries.get(index++);
		String name = entry.getFilename();
		// Example: folder "/data" and name "a.txt" give "/data/a.txt"; folder "/data/" gives the
		// same, with no doubled slash.
		String path = folder.endsWith("/") ? folder + name : folder + "/" + name;
		FileAttribute fa = null;
		// Directories are never parsed as stored gzip names.
		if (gzip && !entry.getAttrs().isDir()) {
			try {
				fa = CloudManager.parseZipName(name);
			} catch (CloudException e) {
				if (manager != null) {
					// Without an attached manager a parse failure is silent; either way fa stays
					// null and the plain attribute is built below.
					manager.getSettings().fireErrorEvent("[SftpFolderIterator.next] Failed to parseZipName, " + name + ", in " + folder + ". Treating it file as not gzipped ...");
				}
			}
		}
		if (fa == null) {
			fa = new SFtpFileAttribute(path, name, entry.getAttrs(), gzip, encrypt);
		}
		AttributeCache cache = manager == null ? null : manager.getBuffer();
		if (cache != null) {
			cache.put(path, fa);
		}
		return fa;
	}
}

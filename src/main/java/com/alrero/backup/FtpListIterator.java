/*
 * Drains an FTP listing parser 100 entries at a time into a spooled folder iterator, turning each
 * FTPFile into a FileAttribute under the folder's path. Names are re-decoded into the server's
 * encoding and "." and ".." are dropped. With gzip set, a file's name is parsed for its stored
 * attributes. The constructor does all the work, so it returns only after the whole listing is
 * read; getIterator then hands back the filled iterator.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.ftp.FtpFileAttribute;
import com.ixdaria.afc.cloud.ftp.FtpFolderIterator;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

/**
 * Reads a whole FTP folder listing into an FtpFolderIterator (which spools it to a temporary
 * table), so the control connection is free again before the caller walks the entries. With gzip
 * set, file names are parsed as stored names (name.size.modified.gz).
 */
final class FtpListIterator
{
	private final FtpFolderIterator iterator;

	FtpListIterator(FtpManager manager, FTPListParseEngine engine, String path, String encoding, boolean gzip, boolean encrypt) throws IOException
	{
		iterator = new FtpFolderIterator(path, manager.getTempDir(), manager);
		while (engine.hasNext()) {
			for (FTPFile file : engine.getNext(100)) {
				if (file == null) {
					continue;
				}
				String name = decode(file.getName(), encoding);
				if (name == null || ".".equals(name) || "..".equals(name)) {
					continue;
				}
				// Joins without doubling the separator: "/a/" and "/a" with "b" both give "/a/b".
				String entryPath = path.endsWith("/") ? path + name : path + "/" + name;
				FileSystemObjectType type = file.isDirectory() ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE;
				// A listing line without a time gives 0. Only a file takes its size from the
				// listing; a folder gets 0 below.
				long time = file.getTimestamp() == null ? 0L : file.getTimestamp().getTimeInMillis();
				FileAttribute fa = null;
				if (gzip && type == FileSystemObjectType.FILE) {
					try {
						// A failed parse is logged and leaves fa null, so the entry is built from
						// the listing's own name, time and size below.
						fa = CloudManager.parseZipName(name);
					} catch (CloudException e) {
						manager.getSettings().fireErrorEvent("[FtpListIterator] Failed to parseZipName, " + name + ", in " + path + ". Treating it file as not gzipped ...");
					}
				}
				if (fa == null) {
					fa = new FileAttribute(name, type, time, type == FileSystemObjectType.FILE ? file.getSize() : 0L, 0, gzip, encrypt);
				}
				iterator.insert(new FtpFileAttribute(manager, entryPath, fa));
			}
		}
	}

	/**
	 * Names arrive decoded as ISO-8859-1 (the control connection's default); they are re-read in
	 * the server's encoding when one is given.
	 */
	private static String decode(String name, String encoding)
	{
		// There is nothing to redo when the name is null, no encoding is given, or the encoding is
		// already ISO-8859-1.
		if (name == null || encoding == null || "ISO-8859-1".equalsIgnoreCase(encoding)) {
			return name;
		}
		try {
			// Re-encoding as ISO-8859-1 gives back the raw bytes one for one, and those bytes are
			// then read in the server's encoding: a two-byte UTF-8 character that arrived as two
			// characters comes back as one. An unknown encoding name keeps the name as it arrived.
			return new String(name.getBytes("ISO-8859-1"), encoding);
		} catch (UnsupportedEncodingException e) {
			return name;
		}
	}

	final FolderIterator<FileAttribute> getIterator()
	{
		return iterator;
	}
}

/*
 * Keeps folder listings as files under localRootDir, named from the folder path, with a static
 * registry through which of() finds the cache for a CachingCloudManager. store writes a temporary
 * file and then moves it into place, and Reader walks the records back one at a time. Each record
 * holds the attribute's class name in writeUTF form, an int byte count and the attribute's bytes;
 * the class needs a no-argument constructor to be read back.
 */
package com.alrero.cbs;

import com.ixdaria.afc.cloud.CachingCloudManager;
import com.ixdaria.afc.cloud.CloudIteratorException;
import com.ixdaria.afc.cloud.FileAttribute;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Local on-disk cache of folder listings, one file per folder under the local root. Each entry is
 * stored as its attribute class name and the attribute's own byte form (FileAttribute.write), and
 * read back through parseBytes. Subclasses give the folder iterator that serves a cached listing.
 */
public abstract class CloudCache
{
	/**
	 * Keyed by manager; a newer cache constructed for the same manager replaces the older entry.
	 */
	private static final Map<CachingCloudManager, CloudCache> caches = Collections.synchronizedMap(new WeakHashMap<CachingCloudManager, CloudCache>());

	protected final CachingCloudManager cloud;
	protected final Class clsCachingThread;
	protected final File localRootDir;

	protected CloudCache(CachingCloudManager cloud, Class clsCachingThread, File localRootDir)
	{
		this.cloud = cloud;
		this.clsCachingThread = clsCachingThread;
		this.localRootDir = localRootDir;
		caches.put(cloud, this);
	}

	/**
	 * The cache that serves the given manager's listings, or null.
	 */
	public static CloudCache of(CachingCloudManager cloud)
	{
		return caches.get(cloud);
	}

	protected abstract CacheFolderIterator createFolderIterator(CachingCloudManager cloud, String sFolderPath, boolean isGzip, boolean isEncrypt) throws CloudIteratorException;

	File listingFile(String folderPath)
	{
		// Hex-encodes the path's UTF-8 bytes after an "L", so any path becomes one flat file name:
		// "a/b" gives "L612f62". A null path is treated as the empty path.
		String key = folderPath == null ? "" : folderPath;
		StringBuilder sb = new StringBuilder("L");
		for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return new File(localRootDir, sb.toString());
	}

	public boolean isCached(String folderPath)
	{
		return listingFile(folderPath).isFile();
	}

	/**
	 * Replaces the stored listing of the folder.
	 */
	public synchronized void store(String folderPath, List<? extends FileAttribute> entries) throws IOException
	{
		if (!localRootDir.isDirectory() && !localRootDir.mkdirs()) {
			throw new IOException("[CloudCache.store] Cannot create " + localRootDir);
		}
		// Writing to a ".tmp" sibling first means a failure while writing leaves the previous
		// listing in place.
		File target = listingFile(folderPath);
		File tmp = new File(target.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		try {
			for (FileAttribute attr : entries) {
				byte[] bytes = new byte[attr.getBytesSize()];
				attr.write(bytes, 0, bytes.length);
				out.writeUTF(attr.getClass().getName());
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		} finally {
			out.close();
		}
		// The old file is deleted before the rename; if the delete fails, the rename is not tried
		// and IOException is thrown.
		if (target.exists() && !target.delete() || !tmp.renameTo(target)) {
			throw new IOException("[CloudCache.store] Cannot replace " + target);
		}
	}

	/**
	 * Drops the stored listing of the folder.
	 */
	public synchronized void invalidate(String folderPath)
	{
		listingFile(folderPath).delete();
	}

	/**
	 * Reader over one stored listing; next() returns null at the end.
	 */
	static final class Reader
	{
		private final DataInputStream in;

		Reader(File file) throws IOException
		{
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		}

		FileAttribute next() throws IOException
		{
			String cls;
			try {
				// An end of file where a record would begin is the normal end; an end inside a
				// record surfaces from readInt or readFully as an IOException.
				cls = in.readUTF();
			} catch (EOFException e) {
				return null;
			}
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			try {
				// Rebuilds the attribute from its stored class name through a no-argument
				// constructor, then parseBytes; any failure is wrapped as an IOException naming
				// the class.
				FileAttribute attr = (FileAttribute) Class.forName(cls).getDeclaredConstructor().newInstance();
				attr.parseBytes(bytes, 0, bytes.length);
				return attr;
			} catch (Exception e) {
				throw new IOException("[CloudCache.read] Cannot restore " + cls + ": " + e.getMessage(), e);
			}
		}

		void close()
		{
			// Close errors are ignored, so error paths can close without raising a second
			// exception.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}

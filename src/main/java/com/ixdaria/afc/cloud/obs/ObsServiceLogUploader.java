/*
 * Presents the user's storage on the backup server as a CloudManager file system. Every parent and
 * name pair is turned into one server path by path(), and each operation hands that path to the
 * one shared ObsStorageClient. Client failures are rewrapped by call() as CloudException, tagged
 * with the operation and path. Reads stream straight from the server, while writes are buffered in
 * memory and sent in one upload when the stream is closed. A folder listing is read in full from
 * the server's tab-separated reply before its iterator is returned.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ObsAccessInfo;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.SoftwareVersion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The backup server (OBS) as a storage: the manager that CloudManager.create builds for an
 * ObsAccessInfo. Its files are the user's storage objects on the server (under the access info's
 * top folder), reached through the OBS client; a file written is uploaded when its stream is
 * closed.
 */
public class ObsServiceLogUploader extends CloudManager
{
	private final ObsAccessInfo accessInfo;
	/**
	 * Built once in the constructor from the access info and the running software version, and
	 * shared by every operation of this manager.
	 */
	private final ObsStorageClient client;

	public ObsServiceLogUploader(ObsAccessInfo accessInfo, File tempDir, FileCacheFactory cacheFactory, CloudSettings settings, CloseableSink closeables)
	{
		super(tempDir, cacheFactory, settings, closeables);
		this.accessInfo = accessInfo;
		this.client = ObsRemoteStorage.createClient(accessInfo, new SoftwareVersion(GlobalConfig.getVersion()), null);
	}

	/** The client of the server this storage is on. */
	public ObsStorageClient getClient()
	{
		return client;
	}

	public IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	private String path(String parent, String name)
	{
		// A null top folder counts as empty, so paths then start at the storage root.
		String top = accessInfo.getTopDir() == null ? "" : accessInfo.getTopDir();
		// Runs of slashes collapse to one: with top "/a/" and a joined path "b/c", the string
		// "/a//b/c" becomes "/a/b/c".
		return (top + "/" + joinPath(parent, name)).replaceAll("/+", "/");
	}

	/** A call of the client. */
	private interface Call<T>
	{
		T run() throws Exception;
	}

	/** Runs the client's call; its failure comes back as a CloudException. */
	private static <T> T call(String name, String path, Call<T> call) throws CloudException
	{
		try
		{
			return call.run();
		}
		catch (CloudException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new CloudException("[ObsServiceLogUploader." + name + "] " + path + ": " + e.getMessage(), e);
		}
	}

	public InputStream getInputStream(String parent, String name) throws CloudException
	{
		String path = path(parent, name);
		// The download starts at offset 0, and the platform flag comes from the running system.
		return call("getInputStream", path, () -> client.getDownloadInputStream(path, 0, GlobalConfig.isWindows, null));
	}

	public OutputStream getOutputStream(String parent, String name) throws CloudException
	{
		final String path = path(parent, name);
		// The whole content is held in the inherited buffer until close, so memory grows with the
		// file size and nothing reaches the server before close.
		return new ByteArrayOutputStream()
		{
			// Guards against a second upload when close is called more than once.
			private boolean closed;

			public void close() throws IOException
			{
				if (closed)
				{
					return;
				}
				// Marked before uploading, so a failed upload is reported once and a later close
				// returns without trying again.
				closed = true;
				try
				{
					// Sends exactly count bytes from the buffer, so an empty stream still uploads
					// a zero-length object.
					client.uploadFile(path, new ByteArrayInputStream(buf, 0, count), count, "", 0, null, false);
				}
				catch (CloudException e)
				{
					// close may only throw IOException, so the client's CloudException is wrapped
					// and kept as the cause.
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	public boolean createFolder(String parent, String name) throws CloudException
	{
		String path = path(parent, name);
		return call("createFolder", path, () -> client.createFolder(path, null));
	}

	public boolean mkdirs(String path) throws CloudException
	{
		// The whole path is taken as the name under an empty parent, so path() places it below the
		// top folder.
		return createFolder("", path);
	}

	public boolean deleteFile(String parent, String name) throws CloudException
	{
		String path = path(parent, name);
		return call("deleteFile", path, () -> client.deleteStorageObject(path, null));
	}

	public boolean deleteFolder(String parent, String name) throws CloudException
	{
		// Folders and files are removed by the same storage-object delete.
		return deleteFile(parent, name);
	}

	public boolean delete(String parent, String name) throws CloudException
	{
		return deleteFile(parent, name);
	}

	public boolean move(String parent, String name, String newParent, String newName) throws CloudException
	{
		String path = path(parent, name);
		// Both the old and the new location are resolved under the top folder; only the source
		// path appears in an error message.
		return call("move", path, () -> client.moveStorageObject(path, path(newParent, newName), null));
	}

	/**
	 * A lookup failure and a missing object both read as time 0 instead of an exception.
	 */
	public long getModifiedTime(String parent, String name)
	{
		try
		{
			FileAttribute a = getFileAttribute(parent, name, FileSystemObjectType.UNKNOWN, false, false);
			return a == null ? 0L : a.getLastModified();
		}
		catch (CloudException e)
		{
			return 0L;
		}
	}

	/** The server keeps the time an object was stored; it takes no other. */
	public void setModifiedTime(String parent, String name, long time)
	{
	}

	/**
	 * Asks the server for the object and copies its type, time and size into a new attribute that
	 * carries the caller's name and flags, with CRC set to -1. A null reply means there is no such
	 * object, and null is returned.
	 */
	protected FileAttribute getFileAttribute(String parent, String name, FileSystemObjectType type, boolean compressed, boolean encrypted) throws CloudException
	{
		String path = path(parent, name);
		FileAttribute a = call("getFileAttribute", path, () -> client.getResumableFileAttribute(path, null));
		return a == null ? null : new FileAttribute(name, a.getFileSystemObjectType(), a.getLastModified(), a.getSize(), -1, compressed, encrypted);
	}

	protected FolderIterator<FileAttribute> openIterator(String parent, boolean compressed, boolean encrypted) throws CloudException
	{
		// An empty name yields the folder's own path.
		String path = path(parent, "");
		final List<FileAttribute> entries = new ArrayList<FileAttribute>();
		// The listing is fetched and fully parsed before returning, so the iterator makes no
		// server calls; try-with-resources closes the reply stream.
		InputStream listing = call("list", path, () -> client.listFiles(path, null, false, null));
		try (BufferedReader in = new BufferedReader(new InputStreamReader(listing, StandardCharsets.UTF_8)))
		{
			// "F" or "D", size, last modified, name (from the user's storage root)
			for (String line; (line = in.readLine()) != null;)
			{
				// The limit of 4 keeps tabs inside the name field. For example,
				// "F\t120\t5000\tlogs/a.txt" gives name "a.txt", type FILE, modified 5000 and size
				// 120. A line with fewer than four fields, or a non-numeric size or time, throws
				// an unchecked exception out of this method.
				String[] f = line.split("\t", 4);
				entries.add(new FileAttribute(f[3].substring(f[3].lastIndexOf('/') + 1),
					"D".equals(f[0]) ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE,
					Long.parseLong(f[2]), Long.parseLong(f[1]), -1, compressed, encrypted));
			}
		}
		catch (IOException e)
		{
			throw new CloudException("[ObsServiceLogUploader.list] " + path + ": " + e.getMessage(), e);
		}
		// Walks the snapshot taken above, so changes made on the server after the listing are not
		// seen.
		final Iterator<FileAttribute> i = entries.iterator();
		return new FolderIterator<FileAttribute>()
		{
			public boolean hasNext()
			{
				return i.hasNext();
			}

			public FileAttribute next()
			{
				return i.next();
			}
		};
	}
}

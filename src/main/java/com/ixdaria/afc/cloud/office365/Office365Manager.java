/*
 * Maps CloudManager operations onto a Graph drive through CloudClient. Each path is joined below
 * the access info's top folder by drivePath, and the drive id is looked up once and kept. Client
 * and IO failures become CloudException, tagged with the operation and path. A bounded,
 * access-ordered cache of attributes answers getFileAttribute, and every write, delete, move or
 * time change drops the affected keys. getOutputStream feeds an upload task on its own daemon
 * thread through an UploadStreamHandle, while a plain local-file upload and copyFile use one
 * client upload call.
 */
package com.ixdaria.afc.cloud.office365;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.OneDrive4BizAccessInfo;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.cbs.CloudClient;
import com.alrero.cbs.CloudFolderIterator;
import com.alrero.cbs.ServiceRequestException;
import com.alrero.cbs.UploadStreamHandle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * OneDrive for Business (Office 365) destination over Microsoft Graph. Paths are "/"-separated
 * below the configured top folder of the account's drive. Streams written here are uploaded by an
 * Office365UploadTask on its own thread: up to 2^maxMemoryBits bytes are held in memory, larger
 * content is spilled to the temp folder and sent through an upload session.
 */
public class Office365Manager extends CloudManager implements CloudFolderIterator.Lister
{
	/** Settings (system properties, also read from afc.opt) naming the Graph base URL and token URL when the access info names none. */
	public static final String SERVICE_URL_PROPERTY = "com.ixdaria.afc.cloud.office365.serviceUrl";
	public static final String TOKEN_URL_PROPERTY = "com.ixdaria.afc.cloud.office365.tokenUrl";
	private final OneDrive4BizAccessInfo config;
	private final CloudClient client;
	/**
	 * Taken from the access info and, when empty, fetched once by getDriveId.
	 */
	private String driveId;
	/**
	 * Fixed at 20 in the constructor: 1 << 20 = 1,048,576 bytes is the in-memory limit the class
	 * comment describes.
	 */
	final int maxMemoryBits;
	final CloudSettings uploadSettings;
	/**
	 * Keyed by drive path, top folder included. Access order plus removeEldestEntry makes this an
	 * LRU cache of at most 4096 entries, where inserting the 4097th evicts the entry least
	 * recently read or written. The map is wrapped as synchronized, and compound steps lock the
	 * map itself, as forget does.
	 */
	final Map<String, FileAttribute> fileCache = Collections.synchronizedMap(new LinkedHashMap<String, FileAttribute>(256, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, FileAttribute> eldest)
		{
			return size() > 4096;
		}
	});
	/**
	 * Filled and emptied by addUploadTask and removeUploadTask; the synchronized set lets several
	 * threads do that at once.
	 */
	final Set<Runnable> uploadTasks = Collections.synchronizedSet(new HashSet<Runnable>());

	public Office365Manager(OneDrive4BizAccessInfo config, File rootDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink closeables)
	{
		super(rootDir, fileCacheFactory, settings, closeables);
		this.config = config;
		this.uploadSettings = new CloudSettings(config.getUserId(), config.getClientId());
		this.maxMemoryBits = 20;
		this.client = Office365ClientFactory.create(uploadSettings);
		// URLs in the access info win over the system properties; when both are missing, null is
		// passed.
		this.client.setAccess(config.getRefreshToken(), config.getServiceUrl() != null ? config.getServiceUrl() : System.getProperty(SERVICE_URL_PROPERTY),
			config.getTokenUrl() != null ? config.getTokenUrl() : System.getProperty(TOKEN_URL_PROPERTY));
		this.driveId = config.getDriveId();
	}

	public IAccessInfo getAccessInfo()
	{
		return config;
	}

	public String getRootPath()
	{
		return config.getTopDir();
	}

	CloudClient getClient()
	{
		return client;
	}

	File getTempFolder()
	{
		// Falls back to the JVM temp folder when no root folder was given; mkdirs has no effect
		// when the folder exists.
		File dir = rootDir != null ? rootDir : new File(System.getProperty("java.io.tmpdir"));
		dir.mkdirs();
		return dir;
	}

	/**
	 * Synchronized, so concurrent first calls fetch the id only once.
	 */
	synchronized String getDriveId() throws CloudException
	{
		if (driveId == null || driveId.length() == 0) {
			try {
				driveId = client.getDriveId();
			} catch (ServiceRequestException | IOException e) {
				throw new CloudException("[Office365Manager.getDriveId] " + e.getMessage(), e);
			}
		}
		return driveId;
	}

	void addUploadTask(Runnable task)
	{
		uploadTasks.add(task);
	}

	void removeUploadTask(Runnable task)
	{
		uploadTasks.remove(task);
	}

	void log(String module, String message)
	{
		settings.fireInfoEvent("[" + module + "] " + message);
	}

	private static String join(String parent, String name)
	{
		// join("a", "b") and join("a/", "b") both give "a/b", join("", "b") gives "b", and
		// join("a", null) gives "a"; nothing is added in front.
		if (parent == null || parent.length() == 0) {
			return name == null ? "" : name;
		}
		if (name == null || name.length() == 0) {
			return parent;
		}
		return parent.endsWith("/") ? parent + name : parent + "/" + name;
	}

	/**
	 * Path in the drive of a path below the top folder.
	 */
	private String drivePath(String path)
	{
		return join(config.getTopDir(), path);
	}

	private CloudException error(String op, String path, Exception e)
	{
		// A CloudException passes through, so a nested call's message is not wrapped twice.
		if (e instanceof CloudException) {
			return (CloudException) e;
		}
		return new CloudException("[Office365Manager." + op + "] Failed for path '" + path + "': " + e.getMessage(), e);
	}

	private Office365FileAttribute toAttribute(JSONObject item, String fullPath)
	{
		// An item is a folder when it has a "folder" facet. Folders get time 0 and size 0, and a
		// file without lastModifiedDateTime gets time 0. Instant.parse reads an ISO-8601 instant.
		boolean dir = item.has("folder");
		String modified = item.optString("lastModifiedDateTime", null);
		return new Office365FileAttribute(item.optString("id"), fullPath, item.getString("name"), dir ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE,
			dir || modified == null ? 0L : Instant.parse(modified).toEpochMilli(), dir ? 0L : item.optLong("size"));
	}

	// ------------------------------------------------------------------ CloudManager

	public List<FileAttribute> listEntries(String path) throws CloudException
	{
		try {
			List<FileAttribute> out = new ArrayList<FileAttribute>();
			// A missing folder yields an empty list rather than an error, at the cost of one extra
			// request.
			if (client.getItem(getDriveId(), drivePath(path)) == null) {
				return out;
			}
			for (JSONObject item : client.listChildren(getDriveId(), drivePath(path))) {
				// Child paths stay relative to the top folder, while the cache is keyed by drive
				// path.
				out.add(toAttribute(item, join(path, item.getString("name"))));
			}
			return out;
		} catch (ServiceRequestException | IOException e) {
			throw error("listEntries", path, e);
		}
	}

	public FolderIterator<FileAttribute> list(String path, boolean compressed, boolean encrypted) throws CloudException
	{
		Office365CacheFolderIterator it = new Office365CacheFolderIterator(this, path, true, false);
		it.setZipMode(compressed);
		return it;
	}

	protected FileAttribute getFileAttribute(String path, String name, FileSystemObjectType type, boolean compressed, boolean encrypted) throws CloudException
	{
		String full = join(path, name);
		// A cache hit answers without a request; a miss is fetched but not stored here.
		FileAttribute cached = fileCache.get(drivePath(full));
		if (cached != null) {
			return cached;
		}
		try {
			JSONObject item = client.getItem(getDriveId(), drivePath(full));
			return item == null ? null : toAttribute(item, full);
		} catch (ServiceRequestException | IOException e) {
			throw error("getFileAttribute", full, e);
		}
	}

	public InputStream getInputStream(String path, String name) throws CloudException
	{
		String full = join(path, name);
		try {
			return client.download(getDriveId(), drivePath(full));
		} catch (ServiceRequestException | IOException e) {
			throw error("openInputStream", full, e);
		}
	}

	/**
	 * The returned stream feeds an Office365UploadTask on its own thread; close() waits for the
	 * upload and throws its error.
	 */
	public OutputStream getOutputStream(String path, String name) throws CloudException
	{
		String full = join(path, name);
		try {
			// Parent folders are created first so the upload target exists.
			mkdirs(path);
			// 1 << 16 = 65,536 is the size given to the handle.
			final UploadStreamHandle handle = new UploadStreamHandle(1 << 16);
			final Office365UploadTask task = new Office365UploadTask(this, handle, drivePath(full), name);
			// The cached attribute is dropped before the upload starts, so its old size and time
			// are not served.
			fileCache.remove(drivePath(full));
			Thread t = new Thread(threadGroup, new Runnable() {
				public void run()
				{
					try {
						task.run();
					} finally {
						// done() runs even when the task throws, so close() on the stream side is
						// released.
						handle.done();
					}
				}
			}, "Office365Upload-" + name);
			t.setDaemon(true);
			t.start();
			// The caller writes into this stream while the thread consumes it.
			return handle.getOutputStream();
		} catch (IOException e) {
			throw error("openOutputStream", full, e);
		}
	}

	/**
	 * A local file stored as it is (no key) goes to the client in one piece, which sends it
	 * through an upload session when it is large.
	 */
	public boolean upload(String localFile, String path, String name, String key) throws CloudException
	{
		// With a key, the inherited upload is used; an empty key counts as none.
		if (key != null && key.length() > 0) {
			return super.upload(localFile, path, name, key);
		}
		String full = join(path, name);
		try {
			mkdirs(path);
			client.upload(getDriveId(), drivePath(full), new com.ixdaria.afc.cloud.UploadContent(new File(localFile), uploadSettings));
			// The cache entry is dropped only after a successful upload.
			fileCache.remove(drivePath(full));
			return true;
		} catch (ServiceRequestException | IOException e) {
			throw error("upload", full, e);
		}
	}

	public boolean exists(String path, String name) throws CloudException
	{
		return getFileAttribute(path, name, FileSystemObjectType.UNKNOWN, false, false) != null;
	}

	public boolean delete(String path, String name) throws CloudException
	{
		String full = join(path, name);
		try {
			// Cache entries of the item and everything under it are dropped before the delete,
			// even if the delete then fails.
			forget(drivePath(full));
			return client.delete(getDriveId(), drivePath(full));
		} catch (ServiceRequestException | IOException e) {
			throw error("delete", full, e);
		}
	}

	public boolean deleteFile(String path, String name) throws CloudException
	{
		return delete(path, name);
	}

	public boolean deleteFolder(String path, String name) throws CloudException
	{
		return delete(path, name);
	}

	/**
	 * Creates each missing folder of the path, top folder included.
	 */
	public boolean mkdirs(String path) throws CloudException
	{
		String target = drivePath(path);
		try {
			String sofar = "";
			// Walks the drive path one segment at a time, so "top/a/b" checks "top", "top/a" and
			// "top/a/b", creating each missing one under its parent. Empty segments from leading
			// or doubled slashes are skipped, and an existing file in the way aborts the walk.
			for (String seg : target.split("/")) {
				if (seg.length() == 0) {
					continue;
				}
				String next = join(sofar, seg);
				JSONObject item = client.getItem(getDriveId(), next);
				if (item == null) {
					client.createFolder(getDriveId(), sofar, seg);
				} else if (!item.has("folder")) {
					// Thrown inside the try but not wrapped again, since error returns a
					// CloudException as it is.
					throw new CloudException("[Office365Manager.mkdirs] '" + next + "' is a file, not a folder");
				}
				sofar = next;
			}
			return true;
		} catch (ServiceRequestException | IOException e) {
			throw error("mkdirs", path, e);
		}
	}

	public boolean renameTo(String oldPath, String oldName, String newPath, String newName) throws CloudException
	{
		String full = join(oldPath, oldName);
		try {
			// The target folder is made first, and the source's cache entries are dropped only
			// after the move succeeds.
			mkdirs(newPath);
			client.move(getDriveId(), drivePath(full), drivePath(newPath), newName);
			forget(drivePath(full));
			return true;
		} catch (ServiceRequestException | IOException e) {
			throw error("rename", full, e);
		}
	}

	/** Drops the cached attributes of the entry and of everything under it. */
	private void forget(String full)
	{
		synchronized (fileCache) {
			fileCache.remove(full);
			// The trailing slash spares siblings that share a prefix: forgetting "a/b" drops
			// "a/b/c" but not "a/bc".
			String under = full.endsWith("/") ? full : full + "/";
			fileCache.keySet().removeIf(k -> k.startsWith(under));
		}
	}

	private static String parentOf(String full)
	{
		// parentOf("x/y/z") is "x/y" and nameOf gives "z"; a path without a slash has parent ""
		// and is its own name.
		int i = full.lastIndexOf('/');
		return i < 0 ? "" : full.substring(0, i);
	}

	private static String nameOf(String full)
	{
		return full.substring(full.lastIndexOf('/') + 1);
	}

	public boolean moveFile(String from, String to) throws CloudException
	{
		return renameTo(parentOf(from), nameOf(from), parentOf(to), nameOf(to));
	}

	/**
	 * Copies by download and upload, through the temp folder.
	 */
	public boolean copyFile(String from, String to) throws CloudException
	{
		File tmp = null;
		try {
			// The temp file lives in getTempFolder and is removed in finally, whatever happens.
			tmp = File.createTempFile("o365copy", ".tmp", getTempFolder());
			InputStream in = getInputStream(parentOf(from), nameOf(from));
			try {
				java.nio.file.Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			// A null key sends the file through the direct client upload.
			return upload(tmp.getPath(), parentOf(to), nameOf(to), null);
		} catch (IOException e) {
			throw error("copy", from, e);
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	public long lastModified(String path, String name)
	{
		try {
			FileAttribute a = getFileAttribute(path, name, FileSystemObjectType.UNKNOWN, false, false);
			return a == null ? 0L : a.getLastModified();
		} catch (CloudException e) {
			// This method declares no checked exception, so a lookup failure is rethrown
			// unchecked; a missing item gives 0.
			throw new UncheckedIOException(e);
		}
	}

	public void setLastModified(String path, String name, long time) throws CloudException
	{
		String full = join(path, name);
		try {
			client.setModified(getDriveId(), drivePath(full), time);
			// The cache entry is dropped so the next lookup shows the new time.
			fileCache.remove(drivePath(full));
		} catch (ServiceRequestException | IOException e) {
			throw error("setLastModified", full, e);
		}
	}
}

/*
 * Maps the backup's path-and-name file operations onto OneDrive items. Every path is resolved by
 * walking its segments from rootId, which is fetched once at construction, through the
 * destination's top folder, matching each name in paged folder listings. Writes go through an
 * UploadRequest that the caller feeds while a daemon thread uploads. Any older item with the same
 * name is first renamed aside, so it can be restored if the upload fails. REST client errors
 * surface as CloudException carrying the operation and path.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.alrero.backup.AttributeCache;
import com.alrero.cbs.UploadRequest;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.BufferedAttributeCache;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.cloud.restclient.OAuthSession;
import com.ixdaria.afc.cloud.restclient.OneDriveStorageService;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.cloud.restclient.StorageObjectsChunk;
import com.ixdaria.afc.cloud.restclient.UserInfo;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The personal OneDrive (Live API) storage: paths below the top folder are resolved to item ids
 * through folder listings, and each operation goes through the OneDriveStorageService of an OAuth
 * session that renews its access token from the destination's refresh token. The application's
 * client id and secret are the settings com.ixdaria.afc.cloud.onedrive.clientId/.clientSecret.
 */
public class OneDriveCloudManager extends CloudManager
{
	private final OneDriveAccessInfo accessInfo;
	private final OneDriveStorageService restClient;
	private final AttributeCache fileCache = new BufferedAttributeCache(16384);
	/**
	 * Set once in the constructor. Every lookup in item starts from it, so it must be set before
	 * any other method runs.
	 */
	private String rootId;
	private UserInfo user;

	public OneDriveCloudManager(OneDriveAccessInfo accessInfo, File tempDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink closeables) throws CloudException
	{
		super(tempDir, fileCacheFactory, settings, closeables);
		this.accessInfo = accessInfo;
		OAuthSession session = new OAuthSession(CloudType.OneDrive, accessInfo, System.getProperty("com.ixdaria.afc.cloud.onedrive.clientId"),
			System.getProperty("com.ixdaria.afc.cloud.onedrive.clientSecret"));
		restClient = new OneDriveStorageService(session, accessInfo);
		// The order matters. The client authenticates first, then fetches the user data and the id
		// of the item returned for a null id, which item uses as its starting folder. Any
		// IOException here becomes a "login" CloudException.
		try {
			restClient.authenticate();
			user = restClient.getUserData();
			rootId = restClient.getObjectDetail(null).getId();
		} catch (IOException e) {
			throw error("login", "", e);
		}
	}

	public IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	public OneDriveStorageService getRestClient()
	{
		return restClient;
	}

	public AttributeCache getFileCache()
	{
		return fileCache;
	}

	public CloudSettings getEventHandler()
	{
		return settings;
	}

	/** The signed-in account's id. */
	public String getUserId()
	{
		return user.getId();
	}

	public String getUserDisplayName()
	{
		return user.getDisplayName();
	}

	public String concatPath(String parent, String name)
	{
		// (null, "a"), ("", "a") and ("/", "a") all give "a"; ("x/", "a") and ("x", "a") both give
		// "x/a".
		if (parent == null || parent.length() == 0 || parent.equals("/")) {
			return name;
		}
		return parent.endsWith("/") ? parent + name : parent + "/" + name;
	}

	private String drivePath(String path)
	{
		String top = accessInfo.getTopDir();
		// With top folder "Backup", the path "docs/a" becomes "Backup/docs/a"; without a top
		// folder the path is used as is.
		return top == null || top.length() == 0 ? path : concatPath(top, path);
	}

	private CloudException error(String op, String path, Exception e)
	{
		// A CloudException passes through unchanged, so its message is not wrapped twice. Any
		// other exception is wrapped with the operation and path in its message and kept as the
		// cause.
		return e instanceof CloudException ? (CloudException) e : new CloudException("[OneDriveCloudManager." + op + "] Failed for path '" + path + "': " + e.getMessage(), e);
	}

	/** The item named name in the folder folderId, or null. */
	private StorageObject child(String folderId, String name) throws IOException
	{
		// Reads the folder one chunk at a time from offset 0. It stops at the first exact,
		// case-sensitive name match, or returns null once the listing is complete, so an absent
		// name costs a full listing.
		for (int offset = 0;;) {
			StorageObjectsChunk chunk = restClient.getObjectsChunk(folderId, offset);
			for (StorageObject o : chunk.getObjects()) {
				if (o.getName().equals(name)) {
					return o;
				}
			}
			if (chunk.isListingComplete()) {
				return null;
			}
			offset = chunk.getNextOffset();
		}
	}

	/** The item of a path below the top folder (the top folder itself for ""), or null; folders are created on the way when create is set. */
	private StorageObject item(String path, boolean create) throws IOException
	{
		// The walk starts at a folder object built locally from rootId, so the root needs no
		// request; only its id is read.
		StorageObject item = new StorageObject("", rootId, null, true, 0L, null, null);
		// Empty segments are skipped, so leading, trailing or doubled slashes change nothing, and
		// an empty path returns the starting object itself.
		for (String seg : drivePath(path == null ? "" : path).split("/")) {
			if (seg.length() == 0) {
				continue;
			}
			StorageObject next = child(item.getId(), seg);
			if (next == null) {
				if (!create) {
					return null;
				}
				next = restClient.createFolder(item.getId(), seg);
			} else if (create && !next.isFolder()) {
				throw new CloudException("[OneDriveCloudManager.mkdirs] '" + seg + "' is a file, not a folder");
			}
			item = next;
		}
		return item;
	}

	public FolderIterator<FileAttribute> list(String path, boolean compressed, boolean encrypted) throws CloudException
	{
		try {
			StorageObject folder = item(path, false);
			// A missing path, or one that names a file, yields an iterator with a null folder id
			// instead of an error.
			OneDriveFolderIterator it = new OneDriveFolderIterator(folder == null || !folder.isFolder() ? null : folder.getId(), path, compressed, encrypted);
			it.setCloudManager(this);
			return it;
		} catch (IOException e) {
			throw error("list", path, e);
		}
	}

	protected FileAttribute getFileAttribute(String path, String name, FileSystemObjectType type, boolean compressed, boolean encrypted) throws CloudException
	{
		try {
			StorageObject folder = item(path, false);
			StorageObject o = folder == null ? null : child(folder.getId(), name);
			// The parent is resolved first, so the attribute keeps the parent id next to the item;
			// the result is null when either one is missing.
			return o == null ? null : new OneDriveFileAttribute(folder.getId(), o, concatPath(path, name), name, compressed, encrypted);
		} catch (IOException e) {
			throw error("getFileAttribute", concatPath(path, name), e);
		}
	}

	public InputStream getInputStream(String path, String name) throws CloudException
	{
		String full = concatPath(path, name);
		try {
			StorageObject o = item(full, false);
			if (o == null) {
				throw new CloudException("[OneDriveCloudManager.getInputStream] '" + full + "' not found");
			}
			return restClient.getDownloadInputStream(o.getId());
		} catch (IOException e) {
			throw error("getInputStream", full, e);
		}
	}

	/**
	 * The returned stream feeds the upload on its own thread; close() waits for the upload and
	 * throws its error. An item of the same name is replaced.
	 */
	public OutputStream getOutputStream(String path, String name) throws CloudException
	{
		final String full = concatPath(path, name);
		try {
			// Missing parent folders are created, so writing into a new path needs no earlier
			// mkdirs.
			final String parentId = item(path, true).getId();
			final StorageObject old = child(parentId, name);
			if (old != null) {
				// The old item is renamed aside to name.id so the new upload can take the name. It
				// is deleted only after the upload succeeds.
				restClient.updateObjectName(old.getId(), name + "." + old.getId());
			}
			final UploadRequest upload = new UploadRequest(1 << 16);
			Thread t = new Thread(threadGroup, new Runnable() {
				public void run()
				{
					boolean uploaded = false;
					try {
						restClient.uploadFile(parentId, name, upload.getSource());
						uploaded = true;
						if (old != null) {
							restClient.deleteStorageObject(old.getId());
						}
					} catch (Exception e) {
						// If the upload failed, the old item gets its name back. A failure of that
						// rename is dropped so the upload's error is the one reported. If the
						// delete after a successful upload fails, the old item stays under its
						// aside name.
						if (!uploaded && old != null) {
							try {
								restClient.updateObjectName(old.getId(), name);
							} catch (Exception ignored) {
							}
						}
						upload.setException(error("getOutputStream", full, e));
					} finally {
						// This is always signalled, so close() on the caller's stream returns even
						// after a failure.
						upload.done();
					}
				}
			}, "OneDriveUpload-" + name);
			// As a daemon, the upload thread does not keep the JVM alive if the stream is never
			// closed.
			t.setDaemon(true);
			t.start();
			return upload.getOutputStream();
		} catch (IOException e) {
			throw error("getOutputStream", full, e);
		}
	}

	public boolean mkdirs(String path) throws CloudException
	{
		try {
			return item(path, true) != null;
		} catch (IOException e) {
			throw error("mkdirs", path, e);
		}
	}

	public boolean delete(String path, String name) throws CloudException
	{
		String full = concatPath(path, name);
		try {
			StorageObject o = item(full, false);
			if (o == null) {
				return false;
			}
			restClient.deleteStorageObject(o.getId());
			return true;
		} catch (IOException e) {
			throw error("delete", full, e);
		}
	}

	/** Moves the item into the new folder (replacing an item of the new name there), then renames it. */
	public boolean renameTo(String oldPath, String oldName, String newPath, String newName) throws CloudException
	{
		String full = concatPath(oldPath, oldName);
		try {
			StorageObject o = item(full, false);
			if (o == null) {
				return false;
			}
			String folderId = item(newPath, true).getId();
			StorageObject old = child(folderId, newName);
			// The id check keeps a rename onto itself from deleting the item it is about to move.
			if (old != null && !old.getId().equals(o.getId())) {
				restClient.deleteStorageObject(old.getId());
			}
			// The move and the rename are each skipped when already in place, so a rename within
			// one folder sends a single change request.
			if (!folderId.equals(o.getParentId())) {
				o = restClient.moveObjectTo(o.getId(), folderId);
			}
			if (!newName.equals(o.getName())) {
				restClient.updateObjectName(o.getId(), newName);
			}
			return true;
		} catch (IOException e) {
			throw error("renameTo", full, e);
		}
	}

	public long lastModified(String path, String name)
	{
		FileAttribute a = getFileAttribute(path, name);
		return a == null ? 0L : a.getLastModified();
	}

	/** The Live API keeps its own update time; the backed-up time is in the index. */
	public void setLastModified(String path, String name, long time)
	{
	}

	/** The consent flow of the last authorisation URL handed out, for the code that comes back. */
	private static OneDriveAuthorization authorization;

	public static synchronized String getAuthUrl(String clientId, String clientSecret, OneDriveAccessInfo accessInfo)
	{
		authorization = new OneDriveAuthorization(clientId, clientSecret, accessInfo);
		return authorization.authorizationUrl;
	}

	/** Trades the code from the consent page of the last getAuthUrl for a refresh token. */
	public static synchronized String getRefreshToken(String redirectUri, String authCode) throws CloudException
	{
		// Calling this before any getAuthUrl fails here. Both methods lock the class, so the field
		// cannot be swapped during an exchange.
		if (authorization == null) {
			throw new CloudException("[OneDriveCloudManager.getRefreshToken] No authorisation in progress");
		}
		return authorization.exchangeAuthCode(authCode);
	}
}

/*
 * Wraps one DbxClient, which the constructor checks by reading the account, so a bad token fails
 * at construction. Every path is turned by full() into a Dropbox path under the top folder before
 * any call. Reads and writes pass their bytes through a FileTransfer to a DropboxDownloadTask or
 * DropboxUploadTask running on a daemon thread of the manager's thread group. The task lists are
 * filled and emptied through the add/remove methods, and waitForTasks polls the upload list before
 * checking the quota. The static authorization carries one sign-in from getAuthUrl to finishAuth.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.alrero.backup.AttributeCache;
import com.alrero.backupcmd.FileTransfer;
import com.dropbox.core.DbxAccountInfo;
import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.BufferedAttributeCache;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.DropboxAccessInfo;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Dropbox destination through the Dropbox SDK (API v1) with the destination's access token:
 * paths below the top folder, uploads and downloads on their own threads (DropboxUploadTask,
 * DropboxDownloadTask), listings through DropboxFolderIterator. The setting
 * com.ixdaria.afc.cloud.dropbox.serviceUrl (scheme://host:port) sends the SDK's requests there
 * instead of to Dropbox's hosts (a local stand-in).
 */
public class DropboxCloudManager extends CloudManager
{
	/** The request settings of the Dropbox calls; DropboxAuth publishes its own here. */
	static DbxRequestConfig requestConfig;

	private final DropboxAccessInfo accessInfo;
	final DbxClient client;
	/** The event sink the transfer tasks report to. */
	final CloudSettings manager;
	/**
	 * delete and renameTo remove the entry of the path they changed from this cache, keyed by the
	 * full Dropbox path.
	 */
	private final AttributeCache attributeCache = new BufferedAttributeCache(16384);
	/**
	 * Synchronized so adding, removing and the size read by waitForTasks can come from different
	 * threads.
	 */
	private final List<Runnable> uploadTasks = Collections.synchronizedList(new ArrayList<Runnable>());
	private final List<Runnable> downloadTasks = Collections.synchronizedList(new ArrayList<Runnable>());

	public DropboxCloudManager(DropboxAccessInfo accessInfo, File tempDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink closeables) throws CloudException
	{
		super(tempDir, fileCacheFactory, settings, closeables);
		this.accessInfo = accessInfo;
		// manager is the same object as the inherited settings, under the name the transfer tasks
		// use.
		this.manager = this.settings;
		ProxyInfo p = accessInfo.getProxyInfo();
		// Without proxy info the SDK connects directly.
		Proxy proxy = p == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(p.getHost(), p.getPort()));
		String serviceUrl = System.getProperty("com.ixdaria.afc.cloud.dropbox.serviceUrl");
		// The static config is replaced on every construction. When the serviceUrl setting is
		// present, requests go through ServiceUrlRequestor instead of the standard requestor, and
		// both use the same proxy.
		requestConfig = new DbxRequestConfig("DemoVault", Locale.getDefault().toString(), serviceUrl != null ? new ServiceUrlRequestor(serviceUrl, proxy) : new StandardHttpRequestor(proxy));
		client = new DbxClient(requestConfig, accessInfo.getAccessToken());
		try {
			// Reading the account proves the token works, so a bad token fails here with a
			// CloudException rather than at the first transfer.
			client.getAccountInfo();
		} catch (DbxException e) {
			throw new CloudException(CloudType.Dropbox.name(), "[DropboxCloudManager] Cannot sign in to Dropbox: " + e.getMessage(), e);
		}
	}

	public IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	AttributeCache getAttributeCache()
	{
		return attributeCache;
	}

	static void logInfo(String module, String message)
	{
		logDebugMessage(module, message);
	}

	static void logError(String module, String message, Throwable t, String detail)
	{
		logDebugMessage(module, message + " " + t + " " + detail);
	}

	void addUploadTask(Runnable task)
	{
		uploadTasks.add(task);
	}

	void removeUploadTask(Runnable task)
	{
		uploadTasks.remove(task);
	}

	void addDownloadTask(Runnable task)
	{
		downloadTasks.add(task);
	}

	void removeDownloadTask(Runnable task)
	{
		downloadTasks.remove(task);
	}

	/**
	 * Waits until no other upload runs, then tells whether the account's storage is used up (a
	 * server error on upload then means the quota is exceeded).
	 */
	boolean waitForTasks()
	{
		try {
			// More than one entry means an upload besides the caller's own is still running; the
			// list is polled every 100 ms.
			while (uploadTasks.size() > 1) {
				Thread.sleep(100L);
			}
			DbxAccountInfo.Quota quota = client.getAccountInfo().quota;
			// Storage counts as used up when normal plus shared bytes reach the total: total 100,
			// normal 70 and shared 30 give true. An interrupt or a failed account read gives
			// false.
			return quota.normal + quota.shared >= quota.total;
		} catch (InterruptedException | DbxException e) {
			return false;
		}
	}

	/** The Dropbox path of a path below the top folder ("/" for the root). */
	private String full(String path)
	{
		// Joins the top folder and the path segment by segment, dropping empty segments: top
		// "Backup/" and path "/a//b" give "/Backup/a/b", and both empty give "/".
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { accessInfo.getTopDir(), path }) {
			if (part != null) for (String seg : part.split("/")) {
				if (seg.length() > 0) sb.append('/').append(seg);
			}
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private String full(String path, String name)
	{
		// Adds "/" only when the folder is not the root, so name "f" at the root gives "/f", not
		// "//f".
		return full(path) + (full(path).endsWith("/") ? "" : "/") + name;
	}

	private CloudException error(String op, String path, Exception e)
	{
		// A CloudException passes through unchanged so its message is not wrapped twice.
		return e instanceof CloudException ? (CloudException) e : new CloudException(CloudType.Dropbox.name(), "[DropboxCloudManager." + op + "] Failed for path '" + path + "': " + e.getMessage(), e);
	}

	public FolderIterator<FileAttribute> list(String path, boolean compressed, boolean encrypted) throws CloudException
	{
		try {
			DbxEntry.WithChildren w = client.getMetadataWithChildren(full(path));
			// A missing path, or one that is a file, hands null in place of the child list.
			DropboxFolderIterator it = DropboxFolderIterator.create(full(path), false, compressed, encrypted, w == null || !w.entry.isFolder() ? null : w.children);
			it.setCloudManager(this);
			return it;
		} catch (DbxException e) {
			throw error("list", path, e);
		}
	}

	protected FileAttribute getFileAttribute(String path, String name, FileSystemObjectType type, boolean compressed, boolean encrypted) throws CloudException
	{
		try {
			DbxEntry e = client.getMetadata(full(path, name));
			if (e == null) {
				return null;
			}
			// Files keep the compressed and encrypted flags; a folder's attribute is built from
			// the folder entry alone.
			return e.isFile() ? new DropboxFileAttribute(e.asFile(), compressed, encrypted) : new DropboxFileAttribute(e.asFolder());
		} catch (DbxException e) {
			throw error("getFileAttribute", full(path, name), e);
		}
	}

	/** The file's content, downloaded on its own thread. */
	public InputStream getInputStream(String path, String name) throws CloudException
	{
		// Checked before the thread starts, so a missing file fails here as a CloudException and
		// not later on the reading side.
		if (getFileAttribute(path, name, FileSystemObjectType.FILE, false, false) == null) {
			throw new CloudException(CloudType.Dropbox.name(), "[DropboxCloudManager.getInputStream] '" + full(path, name) + "' not found", null);
		}
		FileTransfer transfer = new FileTransfer(65536, 4, true);
		Thread t = new Thread(threadGroup, new DropboxDownloadTask(this, transfer, full(path, name)), "DropboxDownload-" + name);
		// A daemon thread, so a stalled transfer does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return transfer.getInputStream();
	}

	/**
	 * What is written is uploaded on its own thread (replacing a file of the same name); close()
	 * waits for the upload and throws its error.
	 */
	public OutputStream getOutputStream(String path, String name) throws CloudException
	{
		// Parent folders exist before the upload thread starts.
		mkdirs(path);
		final Exception[] failure = new Exception[1];
		// Keeps the upload task's error for close(), besides passing it on to the transfer.
		FileTransfer transfer = new FileTransfer(65536, 4, true) {
			public void setException(Exception e)
			{
				failure[0] = e;
				super.setException(e);
			}
		};
		final Thread t = new Thread(threadGroup, new DropboxUploadTask(this, transfer, full(path, name)), "DropboxUpload-" + name);
		t.setDaemon(true);
		t.start();
		return new FilterOutputStream(transfer) {
			public void write(byte[] b, int off, int len) throws IOException
			{
				// Passes whole arrays through; FilterOutputStream would otherwise write them one
				// byte at a time.
				out.write(b, off, len);
			}

			public void close() throws IOException
			{
				// The transfer is flushed and closed before the wait for the upload thread. An
				// error recorded in failure is thrown only after that thread has ended.
				super.close();
				try {
					t.join();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				if (failure[0] != null) {
					throw new IOException(failure[0].getMessage(), failure[0]);
				}
			}
		};
	}

	public boolean mkdirs(String path) throws CloudException
	{
		String sofar = "";
		try {
			// Checks each prefix of the full path from the root down, such as "/Backup" and then
			// "/Backup/a", and creates any that is missing. A file in the way stops the walk with
			// a CloudException.
			for (String seg : full(path).split("/")) {
				if (seg.length() == 0) {
					continue;
				}
				sofar += "/" + seg;
				DbxEntry e = client.getMetadata(sofar);
				if (e == null) {
					client.createFolder(sofar);
				} else if (e.isFile()) {
					throw new CloudException("[DropboxCloudManager.mkdirs] '" + sofar + "' is a file, not a folder");
				}
			}
			return true;
		} catch (DbxException e) {
			// sofar names the folder that was being checked or created when the call failed.
			throw error("mkdirs", sofar, e);
		}
	}

	public boolean delete(String path, String name) throws CloudException
	{
		try {
			// A missing entry gives false without any delete call.
			if (client.getMetadata(full(path, name)) == null) {
				return false;
			}
			client.delete(full(path, name));
			attributeCache.remove(full(path, name));
			return true;
		} catch (DbxException e) {
			throw error("delete", full(path, name), e);
		}
	}

	/** Moves the entry, replacing one of the new name. */
	public boolean renameTo(String oldPath, String oldName, String newPath, String newName) throws CloudException
	{
		try {
			if (client.getMetadata(full(oldPath, oldName)) == null) {
				return false;
			}
			// Creates the target folder, then removes any entry already at the new name so the
			// move replaces it.
			mkdirs(newPath);
			delete(newPath, newName);
			client.move(full(oldPath, oldName), full(newPath, newName));
			// Only the old path leaves the attribute cache.
			attributeCache.remove(full(oldPath, oldName));
			return true;
		} catch (DbxException e) {
			throw error("renameTo", full(oldPath, oldName), e);
		}
	}

	public long lastModified(String path, String name)
	{
		FileAttribute a = getFileAttribute(path, name);
		// 0 when the entry does not exist.
		return a == null ? 0L : a.getLastModified();
	}

	/** Dropbox keeps its own modification time; the backed-up time is in the index. */
	public void setLastModified(String path, String name, long time)
	{
	}

	/**
	 * Sends the SDK's requests (built for https://<Dropbox host>/...) to the same path and query on
	 * the service URL of the setting.
	 */
	static final class ServiceUrlRequestor extends HttpRequestor
	{
		private final String serviceUrl;
		private final Proxy proxy;

		ServiceUrlRequestor(String serviceUrl, Proxy proxy)
		{
			// A trailing "/" is dropped because every request path that open appends starts with
			// "/".
			this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
			this.proxy = proxy;
		}

		private HttpURLConnection open(String method, String url, Iterable<Header> headers) throws IOException
		{
			HttpURLConnection c = (HttpURLConnection) new URL(serviceUrl + url.substring(url.indexOf('/', url.indexOf("//") + 2))).openConnection(proxy);
			c.setRequestMethod(method);
			for (Header h : headers) {
				// Content-Length switches the connection to fixed-length streaming, so the body is
				// sent as it is written and is not buffered whole first.
				if (h.key.equalsIgnoreCase("Content-Length")) {
					c.setFixedLengthStreamingMode(Long.parseLong(h.value));
				} else {
					c.addRequestProperty(h.key, h.value);
				}
			}
			return c;
		}

		private static Response response(HttpURLConnection c) throws IOException
		{
			int status = c.getResponseCode();
			// Statuses of 400 and above carry their body on the error stream. A missing body
			// becomes an empty stream so the SDK always has something to read.
			InputStream body = status >= 400 ? c.getErrorStream() : c.getInputStream();
			// Case-insensitive keys, so lookups match however the server capitalises a header; the
			// null key of the status line is skipped.
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
				if (e.getKey() != null) headers.put(e.getKey(), e.getValue());
			}
			return new Response(status, body == null ? new ByteArrayInputStream(new byte[0]) : body, headers);
		}

		public Response doGet(String url, Iterable<Header> headers) throws IOException
		{
			return response(open("GET", url, headers));
		}

		public Uploader startPost(String url, Iterable<Header> headers) throws IOException
		{
			return upload(open("POST", url, headers));
		}

		public Uploader startPut(String url, Iterable<Header> headers) throws IOException
		{
			return upload(open("PUT", url, headers));
		}

		private static Uploader upload(final HttpURLConnection c) throws IOException
		{
			// Needed before getOutputStream so the connection accepts a request body.
			c.setDoOutput(true);
			return new Uploader(c.getOutputStream()) {
				public void close()
				{
					try {
						body.close();
					} catch (IOException e) {
						// the response, if any, says what happened
					}
				}

				public void abort()
				{
					// abort drops the connection instead of sending the rest of the body.
					c.disconnect();
				}

				public Response finish() throws IOException
				{
					// The body has to be closed before the response can be read.
					body.close();
					return response(c);
				}
			};
		}
	}

	/** The sign-in of the last authorisation URL handed out, for the code that comes back. */
	private static DropboxAuth authorization;

	public static String getDefaultAppFolderName(String appKey)
	{
		return com.alrero.backup.BackupOptions.getAppName();
	}

	/** The page where the user allows the application; it shows the code that finishAuth trades. */
	public static synchronized String getAuthUrl(String appKey, String appSecret, ProxyInfo proxyInfo)
	{
		// Each call starts a new sign-in and replaces the previous one, so only the code from the
		// latest URL can be finished.
		authorization = new DropboxAuth(appKey, appSecret, proxyInfo);
		return authorization.authUrl;
	}

	public static synchronized com.dropbox.core.DbxAuthFinish finishAuth(String redirectUri, String authCode) throws CloudException
	{
		// Calling finishAuth before any getAuthUrl leaves nothing to finish.
		if (authorization == null) {
			throw new CloudException("[DropboxCloudManager.finishAuth] No authorisation in progress");
		}
		try {
			return authorization.webAuth.finish(authCode);
		} catch (DbxException e) {
			throw new CloudException(CloudType.Dropbox.name(), "[DropboxCloudManager.finishAuth] " + e.getMessage(), e);
		}
	}

	/** The signed-in account's id and name. */
	public String getUserId() throws CloudException
	{
		// The numeric account id as decimal text; every call reads the account from the service
		// again.
		return Long.toString(account().userId);
	}

	public String getUserDisplayName() throws CloudException
	{
		return account().displayName;
	}

	private DbxAccountInfo account() throws CloudException
	{
		try {
			return client.getAccountInfo();
		} catch (DbxException e) {
			throw new CloudException(CloudType.Dropbox.name(), "[DropboxCloudManager] " + e.getMessage(), e);
		}
	}
}

/*
 * Writes files to a Swift container through the inherited OpenStack manager. openOutputStream
 * resolves and normalizes the target path, creates missing parent folders, and starts an
 * UploadTask on its own thread. That task reads from a StreamPipe while the caller writes into it.
 * The task calls back into this class for the temp folder, the REST client, the container URL,
 * logging, quota checks and the shared attribute cache. It also registers itself in uploadTasks,
 * which is locked because each task runs on a separate thread.
 */
package com.ixdaria.afc.cloud.openstack;

import com.alrero.backup.AttributeCache;
import com.alrero.backup.OpenStackManager;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.cloud.CloudPathResolver;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.restclient.HttpResponseException;
import com.ixdaria.afc.cloud.restclient.OpenStackStorageService;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.io.Crypto;
import com.ixdaria.afc.io.EncryptedOutputStream;
import com.ixdaria.afc.io.StreamPipe;
import com.ixdaria.afc.util.FileCacheFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The OpenStack Swift storage: the Swift manager, whose uploads run as an UploadTask each. A
 * written stream is spooled to the temporary folder until it is closed; up to 100 MiB go up as one
 * object, a larger one as numbered segments under its name joined by a manifest.
 */
public class OpenStackStorage extends OpenStackManager
{
	/** The transfer's settings under the names the upload task reads: a stop request fails its reads. */
	final CloudSettings transferMonitor;
	/**
	 * Set from getSettings() in the constructor, exactly like transferMonitor.
	 */
	final CloudSettings stopSignal;

	/** The destination account. */
	final CloudInfo account;

	/** Segments are sent as written: the stream is encrypted before it reaches the task. */
	final Crypto transformSettings = Crypto.createNoEncryption();

	/** Upload tasks that are running. */
	final ArrayList<Runnable> uploadTasks = new ArrayList<Runnable>();

	/** The manager's attribute cache, by object path. */
	final FileCache attributeCache = new FileCache();

	/**
	 * A resolver with no prefix, so paths resolve from the container root.
	 */
	private final CloudPathResolver pathHelper;

	public OpenStackStorage(OpenStackAccessInfo cloud, File backupHome, FileCacheFactory fileCacheFactory, CloudSettings cloudSettings, CloseableSink eventSource) throws CloudException
	{
		super(cloud, backupHome, fileCacheFactory, cloudSettings, eventSource);
		transferMonitor = getSettings();
		stopSignal = getSettings();
		// The account is named after the access info's cloud name.
		account = new CloudInfo(cloud.getCloudName(), 0);
		pathHelper = new CloudPathResolver(this, OpenStackStorage.class.getSimpleName()) {
			@Override
			public final boolean hasPrefix() { return false; }
			@Override
			public final String getPrefix() { return null; }
		};
	}

	@Override
	public synchronized OutputStream openOutputStream(String sParent, String sName) throws CloudException
	{
		// Normalizing first lets the empty-parent checks below compare against "".
		sParent = CloudPathResolver.normalizePath(sParent);
		String sPath = pathHelper.resolvePath(sParent, sName);
		// A name that resolves to nothing is rejected before any folder is created or any thread
		// is started.
		if (sPath == null || "".equals(sPath))
		{
			throw new CloudException("[OpenStackStorage.openOutputStream] empty target file name");
		}
		// Missing parent folders are created before the upload starts, and a root-level file skips
		// this step. The task then receives a null parent.
		if (!sParent.equals("") && !exists(sParent))
		{
			mkdirs(sParent);
		}

		StreamPipe pipe = new StreamPipe();
		UploadTask task = new UploadTask(this, sPath, sParent.equals("") ? null : sParent, sName, pipe, 0);
		// The task reads the pipe on its own thread while the caller writes into it, so writes and
		// upload overlap.
		new Thread(task, "OpenStackStorage.upload: " + sPath).start();

		if (!isEncrypted())
		{
			return pipe;
		}
		// Encryption happens on the caller's side, which is why transformSettings does no
		// encryption. The 262144-byte (256 KiB) buffer only reaches the pipe when it fills, is
		// flushed, or is closed.
		return new BufferedOutputStream(new EncryptedOutputStream(pipe, getEncryptKey()), 262144);
	}

	File getTempFolder()
	{
		return getTempDir();
	}

	/** The URL of the destination's container. */
	String getDirectUrl() throws CloudException
	{
		// The top directory is URL-encoded, so a folder name with spaces or slashes stays a single
		// path segment.
		return getStorageService().getStorageUrl() + "/" + com.alrero.backup.CloudUtils.urlEncode(getTopDir());
	}

	OpenStackStorageService getRestClient()
	{
		return getStorageService();
	}

	boolean isTransformEnabled()
	{
		return transformSettings.isEncrypted();
	}

	/** Swift's answer to an upload past the account's quota. */
	boolean isQuotaExceeded(RestClientException e)
	{
		// Only errors that carry an HTTP response can count as quota errors, and the decision
		// itself rests with isRequestTooLarge.
		return e instanceof HttpResponseException && isRequestTooLarge((HttpResponseException) e);
	}

	void addUploadTask(Runnable task)
	{
		// The list is locked because upload tasks add and remove themselves from their own
		// threads.
		synchronized (uploadTasks)
		{
			uploadTasks.add(task);
		}
	}

	void removeUploadTask(Runnable task)
	{
		synchronized (uploadTasks)
		{
			uploadTasks.remove(task);
		}
	}

	void logInfo(String methodName, String message)
	{
		logMessage(methodName, message);
	}

	void logError(String methodName, String message, Throwable t)
	{
		logMessage(methodName, message);
		// The stack trace is printed only in debug mode. The message is logged either way.
		if (debugEnabled)
		{
			t.printStackTrace();
		}
	}

	/** Puts and drops uploaded objects in the manager's cache (none once it is closed). */
	final class FileCache
	{
		void addFile(String folder, OpenStackFileAtttribute attribute)
		{
			// Once the manager's cache is gone (null), adds and removes are silently skipped.
			AttributeCache cache = getFileCache();
			if (cache != null)
			{
				// The attribute is keyed by its object path.
				cache.put(attribute.path, attribute);
			}
		}

		void removeFile(String path)
		{
			AttributeCache cache = getFileCache();
			if (cache != null)
			{
				cache.remove(path);
			}
		}
	}
}

package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.util.DateTimeUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * The OpenStack Swift manager of 001's REST client: it logs in to the destination's Keystone v2.0
 * endpoint (OpenStackCredentials) and holds the container (the access info's top folder), the
 * storage service, the listing listener and the running upload tasks that OpenStackFolderIterator
 * and OpenStackUploadTask work with. (The program's OpenStack destinations are opened by
 * com.alrero.backup.OpenStackManager over 002's client.)
 */
public class OpenStackManager extends CloudManager
{
	final OpenStackAccessInfo accessInfo;

	final CloudInfo cloudInfo;

	/** Upload tasks that are running. */
	final ArrayList<Runnable> uploadTasks = new ArrayList<Runnable>();

	private final OpenStackStorageService storageService;

	private final FileListListener fileListener;

	/**
	 * Logs in; a refused login or an endpoint that can't be reached is an AuthenticationException.
	 */
	public OpenStackManager(OpenStackAccessInfo cloud, File tempDir, CloudSettings settings, FileListListener fileListener) throws CloudException
	{
		super(tempDir, (com.ixdaria.afc.util.FileCacheFactory) null, settings, null);
		this.accessInfo = cloud;
		this.cloudInfo = new CloudInfo(cloud.getCloudName(), 0);
		this.fileListener = fileListener;
		try
		{
			URL url = new URL(cloud.isSecure() ? "https" : "http", cloud.getHost(), cloud.getPort(), "/v2.0/tokens");
			storageService = new OpenStackStorageService(new OpenStackCredentials(cloud, url), cloud);
			storageService.getUserData();
		}
		catch (Exception e)
		{
			throw new AuthenticationException("[OpenStackManager.<init>] Failed to login OpenStack " + e.getMessage(), e);
		}
	}

	public final OpenStackStorageService getStorageService()
	{
		return storageService;
	}

	public final String getContainerName()
	{
		return accessInfo.getTopDir();
	}

	public final FileListListener getFileListener()
	{
		return fileListener;
	}

	public IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	protected FileAttribute getFileAttribute(String path, String name, FileSystemObjectType fileSystemObjectType, boolean compressed, boolean encrypted) throws CloudException
	{
		try
		{
			FileEntry e = storageService.getObjectDetails(getContainerName(), path, name);
			if (e == null)
				return null;
			return new FileAttribute(e.getName(), e.isFolder() ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, e.getModifiedDate() == null ? 0 : e.getModifiedDate().getTime(), e.getSize(), 0, compressed, encrypted);
		}
		catch (RestServiceException e)
		{
			throw new CloudException("[OpenStackManager.getFileAttribute] " + e.getMessage(), e);
		}
	}

	final void addUploadTask(Runnable task)
	{
		synchronized (uploadTasks)
		{
			uploadTasks.add(task);
		}
	}

	final void removeUploadTask(Runnable task)
	{
		synchronized (uploadTasks)
		{
			uploadTasks.remove(task);
		}
	}

	/**
	 * An upload past the account's quota (413 with Swift's quota answer) is not tried again.
	 */
	static boolean isNonRetryable(RestServiceException e)
	{
		return 413 == e.getStatusCode() && ("Upload exceeds quota.".equals(e.getMessage()) || "<html><h1>Request Entity Too Large</h1><p>The body of your request was too large for this server.</p></html>".equals(e.getMessage()));
	}

	/**
	 * Prints only when debugEnabled is set.
	 */
	static void logDebug(String methodName, String message)
	{
		if (debugEnabled)
			System.out.println(DateTimeUtil.getCurrentTime() + " [" + methodName + "] " + message);
	}
}

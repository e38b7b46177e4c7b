// Stand-in for the OneDrive (personal, Live API) storage manager, which no part of the program
// holds: the Live API it was written for (apis.live.net, login.live.com) cannot be had here. It
// has the members its callers use (the CloudManager constructor form, getUserId,
// getUserDisplayName); creating it reports the destination as unavailable, as a host-only class
// does on this platform.
package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;

import java.io.File;

public class OneDriveCloudManager extends CloudManager
{
	private final OneDriveAccessInfo accessInfo;

	public OneDriveCloudManager(OneDriveAccessInfo accessInfo, File tempDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink closeables) throws CloudException
	{
		super(tempDir, fileCacheFactory, settings, closeables);
		this.accessInfo = accessInfo;
		throw new CloudException("OneDrive", "[OneDriveCloudManager] OneDrive (Live API) destinations are unavailable in this build", null);
	}

	public IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	protected FileAttribute getFileAttribute(String path, String name, FileSystemObjectType type, boolean compressed, boolean encrypted) throws CloudException
	{
		throw new CloudException("[OneDriveCloudManager] unavailable");
	}

	/**
	 * The signed-in account's id; never reached, since the manager cannot be created.
	 */
	public String getUserId()
	{
		return accessInfo.getAccessUsername();
	}

	public String getUserDisplayName()
	{
		return accessInfo.getAccessUsername();
	}
}

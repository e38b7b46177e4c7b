/*
 * A plain holder: encoding and virtual path are fixed at construction, while the directory alone
 * can be changed later with setDirectory.
 */
package com.ixdaria.obx.core.profile;

/**
 * What a restore listing reads: the folder of the backup (directory), the encoding of its paths,
 * and the path it is stored under when that differs (virtual path).
 */
public class BackupProfile
{
	private String directory;
	private final String encoding;
	private final String virtualPath;

	public BackupProfile(String directory, String encoding, String virtualPath)
	{
		this.directory = directory;
		this.encoding = encoding;
		this.virtualPath = virtualPath;
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * No check: null or any text replaces the directory.
	 */
	public void setDirectory(String directory)
	{
		this.directory = directory;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public String getVirtualPath()
	{
		return virtualPath;
	}
}

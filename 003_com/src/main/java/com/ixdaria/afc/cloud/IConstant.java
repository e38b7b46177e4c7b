package com.ixdaria.afc.cloud;

/**
 * Constants of the storage destinations.
 */
public interface IConstant
{
	/**
	 * The kinds of destination, by the names the settings store (CloudType's names and the
	 * backup server, S3-compatible and drive services the destination panels offer).
	 */
	enum Cloud
	{
		OBS, Local, GCS, S3, SFTP, FTP, CTYun, SCP, Dropbox, AWSCompatible, NTT, Azure, GDrive, Pooled, OneDrive, OpenStack,
		Rackspace, OneDrive4Biz, Aliyun, Backblaze, Wasabi, CloudDrive
	}
}

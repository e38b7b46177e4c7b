/*
 * Groups the Exchange service name with two enums: the kinds of destination, identified by their
 * names, and the OAuth application settings read from system properties.
 */
package com.ixdaria.afc.cloud;

/**
 * Constants of the storage destinations.
 */
public interface IConstant
{
	/** The service of a mail restore's access info: Exchange over EWS. */
	String EXCHANGE_SERVICE = "Exchange";

	/**
	 * The kinds of destination, by the names the settings store (CloudType's names and the
	 * backup server, S3-compatible and drive services the destination panels offer).
	 */
	enum Cloud
	{
		/**
		 * Code that stores or compares a destination kind by name() depends on these spellings
		 * staying as they are.
		 */
		OBS, Local, GCS, S3, SFTP, FTP, CTYun, SCP, Dropbox, AWSCompatible, NTT, Azure, GDrive, Pooled, OneDrive, OpenStack,
		Rackspace, OneDrive4Biz, Aliyun, Backblaze, Wasabi, CloudDrive
	}

	/**
	 * The OAuth applications of the drive destinations, one for each edition: the value of the
	 * setting com.ixdaria.afc.cloud.<name in lower case> (getValue's index picks among values that
	 * the setting separates by commas).
	 */
	enum Customizable
	{
		CLOUDDRIVE_IXDARIA_CLIENT_ID, CLOUDDRIVE_ALRERO_CLIENT_ID, CLOUDDRIVE_IXDARIA_CLIENT_SECRET, CLOUDDRIVE_ALRERO_CLIENT_SECRET,
		DROPBOX_IXDARIA_APP_KEY, DROPBOX_ALRERO_APP_KEY, DROPBOX_IXDARIA_APP_SECRET, DROPBOX_ALRERO_APP_SECRET,
		GDRIVE_IXDARIA_CLIENT_ID, GDRIVE_ALRERO_CLIENT_ID, GDRIVE_IXDARIA_CLIENT_SECRET, GDRIVE_ALRERO_CLIENT_SECRET,
		ONEDRIVE_IXDARIA_CLIENT_ID, ONEDRIVE_ALRERO_CLIENT_ID, ONEDRIVE_IXDARIA_CLIENT_SECRET, ONEDRIVE_ALRERO_CLIENT_SECRET;

		public String getValue(int index)
		{
			// The system property is read on every call; an unset property reads as empty, so it
			// yields one empty value.
			String[] values = System.getProperty("com.ixdaria.afc.cloud." + name().toLowerCase(), "").split(",");
			// Example: a property "a,b" gives "a" for index 0, "b" for index 1 and an empty string
			// for index 2; the index must not be negative.
			return index < values.length ? values[index] : "";
		}
	}
}

/*
 * Holds constants shared by the backup-server client, here the enum of device types a user logs in
 * from.
 */
package com.ixdaria.afc.cloud.obs;

/**
 * Constants of the backup server (OBS) client.
 */
public interface IConstant
{
	/** The kind of device a user last logged in from. */
	enum DeviceType
	{
		DESKTOP, ANDROID, IOS
	}
}

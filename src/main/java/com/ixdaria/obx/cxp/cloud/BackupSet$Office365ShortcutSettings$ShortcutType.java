/*
 * Names of the data types a Microsoft 365 set's shortcuts can include.
 */
package com.ixdaria.obx.cxp.cloud;

/** The data types of a Microsoft 365 set's include shortcuts. */
public enum BackupSet$Office365ShortcutSettings$ShortcutType
{
	OUTLOOK, ONEDRIVE, PERSONAL_SITE, TEAMS_CHAT, GROUP_MAIL, GROUP_SITE, TEAMS_CHANNEL
}

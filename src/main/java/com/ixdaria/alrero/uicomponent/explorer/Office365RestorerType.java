/*
 * Lists the five kinds of content a Microsoft 365 restore browser panel can be set to show.
 */
package com.ixdaria.alrero.uicomponent.explorer;

/**
 * What a Microsoft 365 restore browser shows of the backup: a OneDrive, a personal or group site,
 * or Teams chats or channels.
 */
public enum Office365RestorerType
{
	ONEDRIVE, PERSONAL_SITE, GROUP_SITE, TEAMS_CHAT, TEAMS_CHANNEL
}

/*
 * A CloudException subtype for Office 365, so callers can catch it separately while existing
 * CloudException handlers still receive it.
 */
package com.ixdaria.afc.cloud.office365;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A failure of an Office 365 (Microsoft Graph, Exchange Online, SharePoint Online) operation.
 */
public class Office365Exception extends CloudException
{
	public Office365Exception(String message)
	{
		super(message);
	}

	public Office365Exception(String message, Throwable cause)
	{
		super(message, cause);
	}
}

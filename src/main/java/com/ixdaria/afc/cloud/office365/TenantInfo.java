/*
 * Immutable, serializable record of one tenant, filled once by the constructor and read through
 * getters, while getTenantName derives the short name from the SharePoint host.
 */
package com.ixdaria.afc.cloud.office365;

import java.io.Serializable;

/**
 * A Microsoft 365 tenant as the SharePoint root site shows it: the tenant id, the SharePoint host
 * name (e.g. contoso.sharepoint.com) and the root site URL.
 */
public class TenantInfo implements Serializable
{
	private final String tenantId;
	private final String sharePointHost;
	private final String rootSiteUrl;

	public TenantInfo(String tenantId, String sharePointHost, String rootSiteUrl)
	{
		this.tenantId = tenantId;
		this.sharePointHost = sharePointHost;
		this.rootSiteUrl = rootSiteUrl;
	}

	public String getTenantId()
	{
		return tenantId;
	}

	public String getSharePointHost()
	{
		return sharePointHost;
	}

	public String getRootSiteUrl()
	{
		return rootSiteUrl;
	}

	/** The tenant name, the first label of the SharePoint host (contoso for contoso.sharepoint.com). */
	public String getTenantName()
	{
		if (sharePointHost == null) {
			return null;
		}
		// For contoso.sharepoint.com the first dot is at index 7, giving contoso; a host with no
		// dot is returned whole, and one starting with a dot gives an empty name.
		int i = sharePointHost.indexOf('.');
		return i < 0 ? sharePointHost : sharePointHost.substring(0, i);
	}
}

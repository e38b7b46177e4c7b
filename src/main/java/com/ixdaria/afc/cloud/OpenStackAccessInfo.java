/*
 * Adds a tenant id and region to the remote settings for an OpenStack object store. The region is
 * also what getLocation returns. The container name comes from the top folder. The tenant id and
 * tenant name can be set after construction, and all the other settings are fixed.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class OpenStackAccessInfo extends AbstractRemoteAccessInfo
{
	private String tenantId;
	private String region;

	public OpenStackAccessInfo(String host, int port, String username, String password, String tenantId, String region, boolean secure, String topDir, String encryptKey)
	{
		this(host, port, username, password, tenantId, region, secure, topDir, encryptKey, null);
	}
	public OpenStackAccessInfo(String host, int port, String username, String password, String tenantId, String region, boolean secure, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		// Starts with an empty certificate list; the nine-argument constructor also leaves the
		// proxy null.
		this(host, port, username, password, tenantId, region, secure, topDir, encryptKey, proxyInfo, new ArrayList<X509Certificate>());
	}
	
	public OpenStackAccessInfo(String host, int port, String username, String password, String tenantId, String region, boolean secure, String topDir, String encryptKey, ProxyInfo proxyInfo, ArrayList<X509Certificate> certificates)
	{
		super(host, port, username, password, secure, topDir, encryptKey, proxyInfo, certificates);
		this.tenantId = tenantId;
		this.region = region;
	}
	
	public String getCloudName()
	{
		return CloudType.OpenStack.name();
	}
	public String getLocation()
	{
		return region;
	}

	public final String getRegion() 
	{
		return region;
	}
	
	public final String getTenantId()
	{
		return tenantId;
	}
	
	/**
	 * Unlike the inherited connection fields, the tenant id can be replaced after construction.
	 */
	public final void setTenantId( String lsTenantId )
	{
		tenantId = lsTenantId;
	}

	private String tenantName;

	/** The project chosen by name where the user knows no id. */
	public final void setTenantName(String tenantName)
	{
		this.tenantName = tenantName;
	}

	/** The container: the top folder. */
	public final String getBucketName()
	{
		return getTopDir();
	}
}

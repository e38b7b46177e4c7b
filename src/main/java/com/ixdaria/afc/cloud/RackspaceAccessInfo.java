/*
 * Rackspace access built on the OpenStack settings: the caller gives a user name, an API key and a
 * location, and the constructor fixes the host name, tenant id, port 443 and the secure flag.
 */
package com.ixdaria.afc.cloud;

public final class RackspaceAccessInfo extends OpenStackAccessInfo
{
	public RackspaceAccessInfo(String username, String apiKey, String topDir, String encryptKey, String location)
	{
		this(username, apiKey, topDir, encryptKey, location, null);
	}
	public RackspaceAccessInfo(String username, String apiKey, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		// The API key is stored as the password and the location as the region.
		super("RACKSPACE_DUMMY_HOST_NAME", 443, username, apiKey, "RACKSPACE_DUMMY_TENANT_ID", location, true, topDir, encryptKey, proxyInfo);
	}
	@Override
	public final String getCloudName()
	{
		return CloudType.Rackspace.name();
	}
}

/*
 * Reuses the FTP settings for SCP: passive is always true, the certificate is null, and the cloud
 * name reports SCP.
 */
package com.ixdaria.afc.cloud;

public final class ScpAccessInfo extends FtpAccessInfo
{
	public ScpAccessInfo(String host, int port, String username, String password, String topDir, String encryptKey)
	{
		this(host, port, username, password, topDir, encryptKey, null);
	}
	public ScpAccessInfo(String host, int port, String username, String password, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		super(host, port, username, password, true, null, topDir, encryptKey, proxyInfo);
	}
	
	@Override
	public final String getCloudName()
	{
		return CloudType.SCP.name();
	}
}

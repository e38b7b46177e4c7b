/*
 * Holds S3 access: the access key id, secret key, location, top folder, encryption key and
 * optional proxy, all fixed at construction and returned unchanged. Unlike S3CompatibleAccessInfo,
 * it has no host, port or secure flag. The five-argument constructor leaves the proxy null.
 */
package com.ixdaria.afc.cloud;

public final class S3AccessInfo implements IAccessInfo
{
	private String accessKeyId;
	private String secretKey;
	private String location;
	private String topDir;
	private String encryptKey;
	private ProxyInfo proxyInfo;
	
	public S3AccessInfo(String accessKeyId, String secretKey, String topDir, String encryptKey, String location)
	{
		this(accessKeyId, secretKey, topDir, encryptKey, location, null);
	}
	public S3AccessInfo(String accessKeyId, String secretKey, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		this.accessKeyId = accessKeyId;
		this.secretKey = secretKey;
		this.topDir = topDir;
        this.encryptKey = encryptKey;
		this.location = location;
		this.proxyInfo = proxyInfo;
	}

	public final String getEncryptKey()
	{
	    return encryptKey;
	}
	public final String getAccessKeyId()
	{
		return accessKeyId;
	}

	public final String getSecretKey()
	{
		return secretKey;
	}
	public final String getCloudName()
	{
		return CloudType.S3.name();
	}

	public final String getTopDir()
	{
	    return topDir;
	}
	public final String getLocation()
	{
		return location;
	}
	public final ProxyInfo getProxyInfo()
	{
		return proxyInfo;
	}
}

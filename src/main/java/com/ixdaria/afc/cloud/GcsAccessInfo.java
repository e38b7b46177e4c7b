/*
 * Stores the settings for Google Cloud Storage access, fixed at construction, and returns each one
 * unchanged; the class comment says which credential each field holds. The five-argument
 * constructor leaves the proxy null. getLocation returns the location given, which may be null.
 */
package com.ixdaria.afc.cloud;

/**
 * Google Cloud Storage access: the HMAC access key and secret (held as projectId and credentialFile),
 * plus a location, top directory and encryption key.
 */
public final class GcsAccessInfo implements IAccessInfo
{
	private String projectId;
	private String credentialFile;
	private String location;
	private String topDir;
	private String encryptKey;
	private ProxyInfo proxyInfo;

	public GcsAccessInfo(String projectId, String credentialFile, String topDir, String encryptKey, String location)
	{
		this(projectId, credentialFile, topDir, encryptKey, location, null);
	}
	/**
	 * In the argument order, topDir and encryptKey come before location, unlike the field order.
	 */
	public GcsAccessInfo(String projectId, String credentialFile, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		this.projectId = projectId;
		this.credentialFile = credentialFile;
		this.topDir = topDir;
        this.encryptKey = encryptKey;
		this.location = location;
		this.proxyInfo = proxyInfo;
	}
	public final String getEncryptKey()
	{
	    return encryptKey;
	}
	public final String getProjectId()
	{
		return projectId;
	}
	public final String getCredentialFile()
	{
		return credentialFile;
	}
	public final String getCloudName()
	{
		return CloudType.GCS.name();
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

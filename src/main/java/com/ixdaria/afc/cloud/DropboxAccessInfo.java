/*
 * Holds a Dropbox access token together with the top folder, encryption key and proxy, which are
 * fixed at construction. After a destination test has run, it also holds the signed-in account's
 * id and display name. Those two account fields are the only mutable state and stay null until
 * their setters are called. Location is always null.
 */
package com.ixdaria.afc.cloud;

public class DropboxAccessInfo implements IAccessInfo, com.ixdaria.alrero.ui.AuthAccessInfo
{
    private String accessToken;
    private String topDir;
    private String encryptKey;
    private ProxyInfo proxyInfo;
    
	/**
	 * Both the encryption key and the proxy end up null along this chain.
	 */
	public DropboxAccessInfo(String accessToken, String topDir)
	{
		this(accessToken, topDir, null);
	}
	private DropboxAccessInfo(String accessToken, String topDir, String encryptKey)
	{
	    this(accessToken, topDir, null, null);
	}
	public DropboxAccessInfo(String accessToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		this.accessToken = accessToken;
		this.topDir = topDir;
		this.encryptKey = encryptKey;
		this.proxyInfo = proxyInfo;
	}

	public final String getAccessToken()
	{
		return accessToken;
	}
	public String getCloudName()
	{
		return CloudType.Dropbox.name();
	}
	public String getEncryptKey()
	{
	    return encryptKey;
	}
	
	public String getTopDir()
	{
		return topDir;
	}
	public String getLocation()
	{
		return null;
	}
	public ProxyInfo getProxyInfo()
	{
		return proxyInfo;
	}

	private String userId, userDisplayName;

	/** The account signed in to, as the destination test found it. */
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserDisplayName() { return userDisplayName; }
	public void setUserDisplayName(String userDisplayName) { this.userDisplayName = userDisplayName; }
}

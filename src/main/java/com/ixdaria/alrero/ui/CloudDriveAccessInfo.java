/*
 * Holds the client credentials, refresh token, top folder, encryption key and proxy given to the
 * constructor, and reports them to the cloud layer as a CloudDrive destination. After construction
 * only the signed-in user's ID and display name can change, through the AuthAccessInfo setters.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.IConstant;
import com.ixdaria.afc.cloud.ProxyInfo;

/** A CloudDrive destination's access: the application's client, the account's refresh token. */
public class CloudDriveAccessInfo implements IAccessInfo, AuthAccessInfo
{
	private final String clientId, clientSecret, refreshToken, topDir, encryptKey;
	private final ProxyInfo proxyInfo;
	/**
	 * Both are null until their setters are called.
	 */
	private String userId, userDisplayName;

	public CloudDriveAccessInfo(String clientId, String clientSecret, String refreshToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
		this.topDir = topDir;
		this.encryptKey = encryptKey;
		this.proxyInfo = proxyInfo;
	}

	/**
	 * The enum constant's name, the same for every instance.
	 */
	public String getCloudName() { return IConstant.Cloud.CloudDrive.name(); }
	public String getEncryptKey() { return encryptKey; }
	public String getTopDir() { return topDir; }
	/**
	 * No location is kept, so the result is always null.
	 */
	public String getLocation() { return null; }
	public ProxyInfo getProxyInfo() { return proxyInfo; }
	public String getClientId() { return clientId; }
	public String getClientSecret() { return clientSecret; }
	public String getRefreshToken() { return refreshToken; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserDisplayName() { return userDisplayName; }
	public void setUserDisplayName(String userDisplayName) { this.userDisplayName = userDisplayName; }
}

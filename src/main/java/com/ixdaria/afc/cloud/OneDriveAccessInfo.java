/*
 * Holds OneDrive access on top of AbstractRemoteAccessInfo. The secret given as password, or the
 * refresh token in the sign-in form, is stored as the base class's password. The user name and
 * host stay null, the port 0 and secure true. The sign-in constructor also keeps the OAuth client
 * id and secret. The account's id and display name are set after a destination test, and location
 * is always null.
 */
package com.ixdaria.afc.cloud;

public class OneDriveAccessInfo extends AbstractRemoteAccessInfo implements com.ixdaria.alrero.ui.AuthAccessInfo
{
	public OneDriveAccessInfo(String password, String topDir, String encryptKey)
	{
		this(password, topDir, encryptKey, null);
	}

	public OneDriveAccessInfo(String password, String topDir, String encryptKey,
			ProxyInfo proxyInfo)
	{
		this(null, password, topDir, encryptKey, proxyInfo);
	}

	private String clientId, clientSecret;

	/** The access that a sign-in gave: the application's client and the account's refresh token (kept as the password). */
	public OneDriveAccessInfo(String clientId, String clientSecret, String refreshToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		// The client fields are assigned after this(...), which must come first; with the other
		// constructors they stay null.
		this(null, refreshToken, topDir, encryptKey, proxyInfo);
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public final String getClientId() { return clientId; }
	public final String getClientSecret() { return clientSecret; }
	/**
	 * Reads the base password, which is where the sign-in constructor put the refresh token.
	 */
	public final String getRefreshToken() { return getPassword(); }

	private OneDriveAccessInfo(String username, String password, String topDir, String encryptKey,
			ProxyInfo proxyInfo)
	{
		super(null, password, topDir, encryptKey, proxyInfo);
	}

	@Override
	public String getCloudName()
	{
		return CloudType.OneDrive.name();
	}

	@Override
	public String getLocation()
	{
		return null;
	}
	
	public final String getAccessPassword()
	{
		return getPassword();
	}
	
	public final String getAccessUsername()
	{
		return getUsername();
	}

	private String userId, userDisplayName;

	/** The account signed in to, as the destination test found it. */
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserDisplayName() { return userDisplayName; }
	public void setUserDisplayName(String userDisplayName) { this.userDisplayName = userDisplayName; }
}

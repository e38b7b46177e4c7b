/*
 * Holds Google Drive access in one of two forms: a ready access token, or an OAuth client id and
 * secret with a refresh token from which an access token is obtained. Whichever form a constructor
 * takes, the other form's token stays null, so a consumer can tell the two apart by which token is
 * set. The service and token URLs start as null, and setters can change them, as they can the
 * signed-in account's id and display name after a destination test.
 */
package com.ixdaria.afc.cloud;

public class GDriveAccessInfo implements IAccessInfo, com.ixdaria.alrero.ui.AuthAccessInfo
{
    private String refreshToken = null;
    private String accessToken;
    private String topDir;
    private String encryptKey;
    private ProxyInfo proxyInfo;
    
    /**
     * The proxy ends up null.
     */
    public GDriveAccessInfo(String accessToken, String topDir, String encryptKey)
    {
        this (accessToken, topDir, encryptKey, null);
    }
    public GDriveAccessInfo(String accessToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
    {
        this (null, accessToken, topDir, encryptKey, proxyInfo);
    }
    /**
     * Every public constructor ends here, and each passes null for one of the two tokens.
     */
    private GDriveAccessInfo(String refreshToken, String accessToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
    {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.topDir = topDir;
        this.encryptKey = encryptKey;
        this.proxyInfo = proxyInfo;
    }

    /**
     * Access by an OAuth client and its refresh token; the access token is obtained from it.
     */
    public GDriveAccessInfo(String clientId, String clientSecret, String refreshToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
    {
        // The client id and secret are assigned after the delegated call, because a this(...) call
        // must be a constructor's first statement; with the other constructors they stay null.
        this (refreshToken, null, topDir, encryptKey, proxyInfo);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    private String clientId;
    private String clientSecret;
    private String serviceUrl;
    private String tokenUrl;

    public final String getClientId()
    {
        return clientId;
    }

    public final String getClientSecret()
    {
        return clientSecret;
    }

    /**
     * Root URL of the Drive API; null means Google's own.
     */
    public final String getServiceUrl()
    {
        return serviceUrl;
    }

    public final void setServiceUrl(String serviceUrl)
    {
        this.serviceUrl = serviceUrl;
    }

    /**
     * URL of the OAuth token endpoint; null means Google's own.
     */
    public final String getTokenUrl()
    {
        return tokenUrl;
    }

    public final void setTokenUrl(String tokenUrl)
    {
        this.tokenUrl = tokenUrl;
    }

    public String getCloudName()
    {
        return CloudType.GDrive.name();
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
    
    public final String getAccessToken()
    {
        return accessToken;
    }
    
    public final String getRefreshToken()
    {
        return refreshToken;
    }

	private String userId, userDisplayName;

	/** The account signed in to, as the destination test found it. */
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserDisplayName() { return userDisplayName; }
	public void setUserDisplayName(String userDisplayName) { this.userDisplayName = userDisplayName; }
}

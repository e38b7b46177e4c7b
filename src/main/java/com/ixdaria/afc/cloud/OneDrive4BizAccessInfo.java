/*
 * Holds what a Microsoft Graph session for OneDrive for Business needs: OAuth client id and
 * secret, the user's refresh token, top folder, proxy and encryption key. One constructor takes a
 * known user id; the other, used after a sign-in, takes a region and an encryption key and leaves
 * the user id null until setUserId runs. Drive id, service URL and token URL start null and have
 * setters, so a caller can choose a drive or endpoints after construction.
 */
package com.ixdaria.afc.cloud;

/**
 * OneDrive for Business (Microsoft Graph) access by an OAuth client and a user's refresh token.
 * Location is always null.
 */
public class OneDrive4BizAccessInfo implements IAccessInfo, com.ixdaria.alrero.ui.AuthAccessInfo
{
    private final String clientId;
    private final String clientSecret;
    /**
     * These three, encryptKey, driveId, serviceUrl and tokenUrl are the only fields that can
     * change after construction; the credentials, top folder and proxy are fixed.
     */
    private String userId, userDisplayName, region;
    private final String refreshToken;
    private final String topDir;
    private final ProxyInfo proxyInfo;
    /**
     * Null unless setEncryptKey or the region constructor sets it.
     */
    private String encryptKey;
    private String driveId;
    private String serviceUrl;
    private String tokenUrl;

    public OneDrive4BizAccessInfo(String clientId, String clientSecret, String userId, String refreshToken, String topDir, ProxyInfo proxyInfo)
    {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.userId = userId;
        this.refreshToken = refreshToken;
        this.topDir = topDir;
        this.proxyInfo = proxyInfo;
    }

    public String getCloudName()
    {
        return CloudType.OneDrive4Biz.name();
    }

    public String getEncryptKey()
    {
        return encryptKey;
    }

    public final void setEncryptKey(String encryptKey)
    {
        this.encryptKey = encryptKey;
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

    public final String getClientId()
    {
        return clientId;
    }

    public final String getClientSecret()
    {
        return clientSecret;
    }

    /** The access that a sign-in gave, for the tenant's region (the account is set once the test finds it). */
    public OneDrive4BizAccessInfo(String clientId, String clientSecret, String refreshToken, String region, String topDir, String encryptKey, ProxyInfo proxyInfo)
    {
        // Delegates with a null user id; region and encryptKey are set only on this path, so
        // objects made by the other constructor keep both null until a setter runs.
        this(clientId, clientSecret, null, refreshToken, topDir, proxyInfo);
        this.region = region;
        this.encryptKey = encryptKey;
    }

    public final String getRegion() { return region; }
    /**
     * The only way to fill the user id after the region constructor.
     */
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserDisplayName() { return userDisplayName; }
    /**
     * The display name is never set by a constructor; it stays null until this setter is called.
     */
    public void setUserDisplayName(String userDisplayName) { this.userDisplayName = userDisplayName; }

    public final String getUserId()
    {
        return userId;
    }

    public final String getRefreshToken()
    {
        return refreshToken;
    }

    /**
     * The drive to use; null means the user's default drive, asked from Graph.
     */
    public final String getDriveId()
    {
        return driveId;
    }

    public final void setDriveId(String driveId)
    {
        this.driveId = driveId;
    }

    /**
     * Graph base URL; null means Microsoft's own.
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
     * OAuth token URL; null means Microsoft's own.
     */
    public final String getTokenUrl()
    {
        return tokenUrl;
    }

    public final void setTokenUrl(String tokenUrl)
    {
        this.tokenUrl = tokenUrl;
    }
}

package com.ixdaria.afc.cloud;

/**
 * Google Drive access by access token. Location is always null.
 */
public class GDriveAccessInfo implements IAccessInfo
{
    private String refreshToken = null;
    private String accessToken;
    private String topDir;
    private String encryptKey;
    private ProxyInfo proxyInfo;
    
    /**
     * Same as the next constructor with no proxy.
     */
    public GDriveAccessInfo(String accessToken, String topDir, String encryptKey)
    {
        this (accessToken, topDir, encryptKey, null);
    }
    /**
     * Delegates with no refresh token.
     */
    public GDriveAccessInfo(String accessToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
    {
        this (null, accessToken, topDir, encryptKey, proxyInfo);
    }
    private GDriveAccessInfo(String refreshToken, String accessToken, String topDir, String encryptKey, ProxyInfo proxyInfo)
    {
        this.accessToken = accessToken;
        this.topDir = topDir;
        this.encryptKey = encryptKey;
        this.proxyInfo = proxyInfo;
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
}

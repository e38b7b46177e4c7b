/*
 * Carries the account name, account key, top folder, encryption key and optional proxy for the
 * Azure back end, all fixed at construction. The four-argument constructor leaves the proxy null.
 */
package com.ixdaria.afc.cloud;

public final class AzureAccessInfo implements IAccessInfo
{
	private String accountName;
	private String accountKey;
	private String topDir;
	private String encryptKey;
	private ProxyInfo proxyInfo;
	
	public AzureAccessInfo(String accountName, String accountKey, String topDir, String encryptKey)
	{
		this(accountName, accountKey, topDir, encryptKey, null);
	}
	public AzureAccessInfo(String accountName, String accountKey, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		this.accountName = accountName;
		this.accountKey = accountKey;
		this.topDir = topDir;
        this.encryptKey = encryptKey;
		this.proxyInfo = proxyInfo;
	}

	public final String getCloudName()
	{
		return CloudType.Azure.name();
	}
	public final String getEncryptKey()
	{
	    return encryptKey;
	}
    
    public final String getTopDir()
    {
        return topDir;
    }

    /**
     * This cloud has no location, so callers of getLocation must handle null here.
     */
    public final String getLocation()
    {
        return null;
    }
    
    public final ProxyInfo getProxyInfo()
    {
        return proxyInfo;
    }
    
    public final String getAccountName()
    {
        return accountName;
    }
    
    public final String getAccountKey()
    {
        return accountKey;
    }
}

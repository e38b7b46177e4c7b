/*
 * Describes storage on a local disk, which needs only an encryption key and a top folder; it has
 * no location or proxy, so both of those getters return null.
 */
package com.ixdaria.afc.cloud;

public final class LocalAccessInfo implements IAccessInfo
{
	private String topDir;
	private String encryptKey;
	
	/**
	 * Ends with a null encryption key and an empty-string top folder, through the private
	 * constructor.
	 */
	public LocalAccessInfo()
	{
	    this (null);
	}
	private LocalAccessInfo(String encryptKey)
	{
	    this(null, "");
	}
	public LocalAccessInfo(String encryptKey, String topDir)
	{
		this.encryptKey = encryptKey;
		this.topDir = topDir;
	}

	public final String getCloudName()
	{
		return CloudType.Local.name();
	}
	public final String getEncryptKey()
	{
	    return encryptKey;
	}
    
    public final String getTopDir()
    {
        return topDir;
    }

    public final String getLocation()
    {
        return null;
    }
    
    public final ProxyInfo getProxyInfo()
    {
        return null;
    }
}

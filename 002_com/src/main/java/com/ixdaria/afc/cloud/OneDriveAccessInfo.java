package com.ixdaria.afc.cloud;

/**
 * OneDrive access held as a password value only. Username and host are null and the port is 0.
 */
public class OneDriveAccessInfo extends AbstractRemoteAccessInfo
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
	
	/**
	 * Aliases for the inherited credentials.
	 */
	public final String getAccessPassword()
	{
		return getPassword();
	}
	
	public final String getAccessUsername()
	{
		return getUsername();
	}
}

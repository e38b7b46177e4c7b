/*
 * Holds the settings for one SFTP target, all fixed at construction because no field has a setter.
 * The short constructor hands a null proxy to the full one, and each getter returns its field
 * unchanged.
 */
package com.ixdaria.afc.cloud;

/**
 * SFTP access holding a password and a private key file path. Location is always null.
 */
public final class SftpAccessInfo implements IAccessInfo
{
	private String username;
	private String password;
	private String host;
	private int port;
	private String topDir;
	private String encryptKey;
	private ProxyInfo proxyInfo;
	/**
	 * Kept only as a path string; nothing in this class opens or reads the key file.
	 */
	private String privateKeyPath;
	
	public SftpAccessInfo(String host, int port, String username, String password, String privateKeyPath, String topDir, String encryptKey)
	{
		this(host, port, username, password, privateKeyPath, topDir, encryptKey, null);
	}
	/**
	 * Full constructor. It stores each argument as given, and the proxy may be null.
	 */
	public SftpAccessInfo(String host, int port, String username, String password, String privateKeyPath, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.topDir = topDir;
        this.encryptKey = encryptKey;
		this.proxyInfo = proxyInfo;
		this.privateKeyPath = privateKeyPath;
	}

	public final String getCloudName()
	{
		// The result is the CloudType constant's name, so renaming that constant changes what this
		// returns.
		return CloudType.SFTP.name();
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
		return proxyInfo;
	}
	
	public final String getUsername()
	{
		return username;
	}

	public final String getPassword()
	{
		return password;
	}

	public final String getHost()
	{
		return host;
	}

	public final int getPort()
	{
		// Stored as given, with no default or range check, so 0 or a negative port passes through
		// unchanged.
		return port;
	}
	
	public final String getPrivateKeyPath()
	{
		return privateKeyPath;
	}
}

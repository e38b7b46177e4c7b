/*
 * Holds the settings for an FTP server: host, port, user name, password, passive-mode flag, an
 * X.509 certificate, top folder, encryption key and optional proxy. All of them are fixed at
 * construction, and the eight-argument constructor leaves the proxy null. Location is always null.
 * ScpAccessInfo builds on this class.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.X509Certificate;

public class FtpAccessInfo implements IAccessInfo
{
	private String username;
	private String password;
	private String host;
	private int port;
	private boolean passive;
	private String topDir;
	private String encryptKey;
	private ProxyInfo proxyInfo;
	/**
	 * May be null; ScpAccessInfo always passes null.
	 */
	private X509Certificate certificate;
	
	public FtpAccessInfo(String host, int port, String username, String password, boolean passive, X509Certificate certificate, String topDir, String encryptKey)
	{
		this(host, port, username, password, passive, certificate, topDir, encryptKey, null);
	}
	public FtpAccessInfo(String host, int port, String username, String password, boolean passive, X509Certificate certificate, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.passive = passive;
		this.topDir = topDir;
        this.encryptKey = encryptKey;
		this.proxyInfo = proxyInfo;
		this.certificate = certificate;
	}

	public String getEncryptKey()
	{
	    return encryptKey;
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
		return port;
	}
	public String getCloudName()
	{
		return CloudType.FTP.name();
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
	
	public final boolean isPassive()
	{
		return passive;
	}
	public final X509Certificate getCertificate()
	{
		return certificate;
	}
}

/*
 * Holds the connection settings shared by remote storage back ends that sign in with a user name
 * and password: host, port, secure flag, top folder, encryption key, proxy and a list of X.509
 * certificates. Each constructor ends in the nine-argument one, which only stores its arguments.
 * Subclasses supply the cloud name and location that IAccessInfo asks for. Values are fixed after
 * construction, apart from the certificate list, which getCertificates returns as the stored
 * object itself.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

public abstract class AbstractRemoteAccessInfo implements IAccessInfo, ServiceConfig
{
	private String username;
	private String password;
	private String host;
	private int port;
	private boolean secure;
	private String topDir;
	private String encryptKey;
	private ProxyInfo proxyInfo;
	private ArrayList<X509Certificate> certificates;

	/**
	 * Leaves the host null, the port 0 and secure true, for services whose address the caller does
	 * not give, and starts with an empty certificate list.
	 */
	public AbstractRemoteAccessInfo(String username, String password, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		this(null, 0, username, password, true, topDir, encryptKey, proxyInfo);
	}
	private AbstractRemoteAccessInfo(String host, int port, String username, String password, boolean secure, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		this(host, port, username, password, secure, topDir, encryptKey, proxyInfo, new ArrayList<X509Certificate>());
	}
	
	/**
	 * The list is kept as given, so later changes to it by the caller show through
	 * getCertificates.
	 */
	public AbstractRemoteAccessInfo(String host, int port, String username, String password, boolean secure, String topDir, String encryptKey, ProxyInfo proxyInfo, ArrayList<X509Certificate> certificates)
	{
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.secure = secure;
		this.topDir = topDir;
        this.encryptKey = encryptKey;
		this.proxyInfo = proxyInfo;
		this.certificates = certificates;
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

	public String getEncryptKey()
	{
	    return encryptKey;
	}


	public String getTopDir()
	{
	    return topDir;
	}



	public ProxyInfo getProxyInfo()
	{
		return proxyInfo;
	}
	
	public final boolean isSecure()
	{
		return secure;
	}
	public final ArrayList<X509Certificate> getCertificates(){
		return certificates;
	}
}

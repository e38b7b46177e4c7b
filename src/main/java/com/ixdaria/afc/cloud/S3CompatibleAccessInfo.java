/*
 * Holds the settings for a service that speaks the S3 protocol at a given host and port:
 * credentials, secure flag, top folder, encryption key, location and optional proxy. A subclass
 * for a provider with a known address can build the host, port and flag with endpoint and pass the
 * resulting array to the protected constructor. Virtual-hosted addressing is on unless a subclass
 * overrides isVirtualHosted, as NttAccessInfo and CtyunAccessInfo do.
 */
package com.ixdaria.afc.cloud;

public class S3CompatibleAccessInfo implements IAccessInfo
{
	private String host;
	private int port;
	private boolean secure;
	private String accessKeyId;
	private String secretKey;
	private String topDir;
	private String encryptKey;
	private String location;
	private ProxyInfo proxyInfo;
	
	public S3CompatibleAccessInfo(String host, int port, String accessKeyId, String secretKey, boolean secure, String topDir, String encryptKey, String location)
	{
		this(host, port, accessKeyId, secretKey, secure, topDir, encryptKey, location, null);
	}
	public S3CompatibleAccessInfo(String host, int port, String accessKeyId, String secretKey, boolean secure, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		this.host = host;
		this.port = port;
		this.secure = secure;
		this.accessKeyId = accessKeyId;
		this.secretKey = secretKey;
		this.topDir = topDir;
        this.encryptKey = encryptKey;
		this.location = location;
		this.proxyInfo = proxyInfo;
	}

	/**
	 * For a provider whose service has a known address: the endpoint is the URL of the setting
	 * given, or the default; secure is the URL's scheme unless the caller chose it.
	 */
	protected S3CompatibleAccessInfo(String[] endpoint, String accessKeyId, String secretKey, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		// Expects the three strings from endpoint in the order host, port, secure; a port that is
		// not a number throws NumberFormatException.
		this(endpoint[0], Integer.parseInt(endpoint[1]), accessKeyId, secretKey, Boolean.parseBoolean(endpoint[2]), topDir, encryptKey, location, proxyInfo);
	}

	protected static String[] endpoint(String name, String defaultUrl, Boolean secure)
	{
		// The property name is built from name, so name foo reads
		// com.ixdaria.afc.cloud.foo.endpoint.
		java.net.URI e = java.net.URI.create(System.getProperty("com.ixdaria.afc.cloud." + name + ".endpoint", defaultUrl));
		// An explicit secure value wins over the scheme; otherwise only https counts as secure.
		boolean ssl = secure != null ? secure : "https".equalsIgnoreCase(e.getScheme());
		// When the URL has no port, the port follows the chosen security: an https URL gives 443,
		// an http URL gives 80, and an http URL with secure forced to true gives 443.
		return new String[] { e.getHost(), Integer.toString(e.getPort() < 0 ? (ssl ? 443 : 80) : e.getPort()), Boolean.toString(ssl) };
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
	public final String getAccessKeyId()
	{
		return accessKeyId;
	}

	public final String getSecretKey()
	{
		return secretKey;
	}
	public String getCloudName()
	{
		return CloudType.AWSCompatible.name();
	}

	public String getTopDir()
	{
	    return topDir;
	}
	public String getLocation()
	{
		return location;
	}
	public ProxyInfo getProxyInfo()
	{
		return proxyInfo;
	}
	
	public final boolean isSecure()
	{
		return secure;
	}
	
	public boolean isVirtualHosted()
	{
		return true;
	}
}

package com.ixdaria.afc.cloud;

/**
 * S3-compatible access for CTYun. The public constructors take host, port and secure connection from
 * the setting com.ixdaria.afc.cloud.ctyun.endpoint (default https://oos.ctyunapi.cn:443). Callers
 * supply only the credentials, top directory, encryption key, location and optional proxy.
 */
public final class CtyunAccessInfo extends S3CompatibleAccessInfo
{
	public CtyunAccessInfo(String accessKeyId, String secretKey, String topDir, String encryptKey, String location)
	{
		this(accessKeyId, secretKey, topDir, encryptKey, location, null);
	}
	public CtyunAccessInfo(String accessKeyId, String secretKey, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		this(accessKeyId, secretKey, "https".equalsIgnoreCase(endpoint().getScheme()), topDir, encryptKey, location, proxyInfo);
	}
	private CtyunAccessInfo(String accessKeyId, String secretKey, boolean secure, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		this(endpoint().getPort() < 0 ? (secure ? 443 : 80) : endpoint().getPort(), accessKeyId, secretKey, secure, topDir, encryptKey, location, proxyInfo);
	}
	private CtyunAccessInfo(int port, String accessKeyId, String secretKey, boolean secure, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
	    this(endpoint().getHost(), port, accessKeyId, secretKey, secure, topDir, encryptKey, location, proxyInfo);
	}
	private CtyunAccessInfo(String host, int port, String accessKeyId, String secretKey, boolean secure, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		super(host, port, accessKeyId, secretKey, secure, topDir, encryptKey, location, proxyInfo);
	}

	// The service endpoint is a setting, so that a run can be pointed at a local server.
	private static java.net.URI endpoint()
	{
		return java.net.URI.create(System.getProperty("com.ixdaria.afc.cloud.ctyun.endpoint", "https://oos.ctyunapi.cn:443"));
	}
	
	/**
	 * Overrides the AWSCompatible name so this target reports itself as CTYun.
	 */
	@Override
	public final String getCloudName()
	{
		return CloudType.CTYun.name();
	}
	
	/**
	 * check whether to use virtual host in URL
	 * @return always false for ctyun
	 */
	@Override
	public final boolean isVirtualHosted()
	{
		return false;
	}
}

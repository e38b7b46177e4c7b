package com.ixdaria.afc.cloud;

/**
 * S3-compatible access for CTYun. The public constructors always use host oos.ctyunapi.cn, port
 * 443 and a secure connection. Callers supply only the credentials, top directory, encryption key,
 * location and optional proxy.
 */
public final class CtyunAccessInfo extends S3CompatibleAccessInfo
{
	public CtyunAccessInfo(String accessKeyId, String secretKey, String topDir, String encryptKey, String location)
	{
		this(accessKeyId, secretKey, topDir, encryptKey, location, null);
	}
	public CtyunAccessInfo(String accessKeyId, String secretKey, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		this(accessKeyId, secretKey, true, topDir, encryptKey, location, proxyInfo);
	}
	private CtyunAccessInfo(String accessKeyId, String secretKey, boolean secure, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		this(443, accessKeyId, secretKey, true, topDir, encryptKey, location, proxyInfo);
	}
	private CtyunAccessInfo(int port, String accessKeyId, String secretKey, boolean secure, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
	    this("oos.ctyunapi.cn", port, accessKeyId, secretKey, secure, topDir, encryptKey, location, proxyInfo);
	}
	private CtyunAccessInfo(String host, int port, String accessKeyId, String secretKey, boolean secure, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		super(host, port, accessKeyId, secretKey, secure, topDir, encryptKey, location, proxyInfo);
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

/*
 * Sets up S3-compatible access for Aliyun. The endpoint comes from endpoint() with the key
 * "aliyun" and a fixed default, and the cloud name comes from IConstant.Cloud.Aliyun.
 */
package com.ixdaria.afc.cloud;

/**
 * S3-compatible access for Aliyun. Host, port and secure connection come from the setting
 * com.ixdaria.afc.cloud.aliyun.endpoint (default https://oss-cn-hangzhou.aliyuncs.com), so that a run can be pointed at a local server.
 */
public final class AliyunAccessInfo extends S3CompatibleAccessInfo
{
	public AliyunAccessInfo(String accessKeyId, String secretKey, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		// The caller's location is passed on to the parent unchanged.
		super(endpoint("aliyun", "https://oss-cn-hangzhou.aliyuncs.com", null), accessKeyId, secretKey, topDir, encryptKey, location, proxyInfo);
	}

	@Override
	public String getCloudName()
	{
		return IConstant.Cloud.Aliyun.name();
	}
}

/*
 * Builds an S3-compatible access info whose endpoint comes from a setting with a fixed default,
 * and reports Wasabi as its cloud name.
 */
package com.ixdaria.afc.cloud;

/**
 * S3-compatible access for Wasabi. Host, port and secure connection come from the setting
 * com.ixdaria.afc.cloud.wasabi.endpoint (default https://s3.wasabisys.com), so that a run can be pointed at a local server.
 */
public final class WasabiAccessInfo extends S3CompatibleAccessInfo
{
	public WasabiAccessInfo(String accessKeyId, String secretKey, boolean useSsl, String topDir, String encryptKey, String location, ProxyInfo proxyInfo)
	{
		// The endpoint is worked out before the superclass constructor runs, so it cannot use
		// instance state.
		super(endpoint("wasabi", "https://s3.wasabisys.com", useSsl), accessKeyId, secretKey, topDir, encryptKey, location, proxyInfo);
	}

	@Override
	public String getCloudName()
	{
		return IConstant.Cloud.Wasabi.name();
	}
}

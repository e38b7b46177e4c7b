/*
 * Sets up S3-compatible access for Backblaze under the endpoint key "backblaze". It keeps the
 * application name to send as the request agent.
 */
package com.ixdaria.afc.cloud;

/**
 * S3-compatible access for Backblaze. Host, port and secure connection come from the setting
 * com.ixdaria.afc.cloud.backblaze.endpoint (default https://s3.us-west-002.backblazeb2.com), so that a run can be pointed at a local server.
 */
public final class BackblazeAccessInfo extends S3CompatibleAccessInfo
{
	private final String appName;

	public BackblazeAccessInfo(String accessKeyId, String secretKey, String appName, String topDir, String encryptKey, ProxyInfo proxyInfo)
	{
		// The location is always null here, whatever the caller wants.
		super(endpoint("backblaze", "https://s3.us-west-002.backblazeb2.com", null), accessKeyId, secretKey, topDir, encryptKey, null, proxyInfo);
		// appName is kept only so getUserAgent can return it.
		this.appName = appName;
	}

	@Override
	public String getCloudName()
	{
		return IConstant.Cloud.Backblaze.name();
	}

	/** The agent name the requests carry: the application's name. */
	public String getUserAgent()
	{
		return appName;
	}
}

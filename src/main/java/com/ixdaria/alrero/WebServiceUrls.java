package com.ixdaria.alrero;

import com.ixdaria.obc.core.profile.UserProfile;

public class WebServiceUrls
{
	/**
	 * Read once at class load; a non-empty value overrides every profile's server settings.
	 */
	private static final String debugUrl;
	static
	{
		// Check if there is a debug URL
		debugUrl = System.getProperty("CbkGo.WebServiceUrl.debug");
	}

	public static String getUrl(UserProfile usedProfile)
	{
		// If a debug URL is set, return it
		if (debugUrl != null && !"".equals(debugUrl))
		{
			return debugUrl;
		}

		// Get URL from the server settings
		return WsSettings.getUrl(usedProfile != null ? usedProfile.getServerSettings() : null);
	}
}

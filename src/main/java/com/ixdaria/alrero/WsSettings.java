/*
 * Static settings of the web-service client: a debug switch and the service URL built from a
 * profile's server settings.
 */
package com.ixdaria.alrero;

import com.ixdaria.obx.cxp.cloud.ServerSettings;

/**
 * Settings of the payment web-service client. Debug logging is turned on with the system property
 * "CbkGo.WebService.debug=true".
 */
public class WsSettings
{
	/**
	 * Read once when the class loads, but public and writable afterwards.
	 */
	public static boolean debug = Boolean.getBoolean("CbkGo.WebService.debug");

	/**
	 * The web service of the backup server the profile names: http(s)://host[:port] (the sessions
	 * add their paths); null without server settings or host.
	 */
	public static String getUrl(ServerSettings settings)
	{
		if (settings == null || settings.getHost() == null || "".equals(settings.getHost().trim()))
		{
			return null;
		}
		return (settings.isSsl() ? "https://" : "http://") + settings.getHost().trim() + (settings.getPort() > 0 ? ":" + settings.getPort() : "");
	}
}

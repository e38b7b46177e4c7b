/*
 * Reads the backup-server client's settings from system properties on every call, so a property
 * changed at runtime takes effect on the next read.
 */
package com.ixdaria.afc.cloud.obs;

/**
 * Settings of the backup server client, from system properties: whether the server is reached over
 * HTTPS ("com.ixdaria.afc.cloud.obs.https", default true) and the host name of the sub-admin the
 * user belongs to ("com.ixdaria.afc.cloud.obs.subAdminHost", none when unset).
 */
final class ObsConfig
{
	private ObsConfig()
	{
	}

	static boolean isHttpsEnabled()
	{
		// HTTPS stays on unless the value is "false", in any letter case. An unset property or
		// "no" keeps it on, while "FALSE" turns it off.
		return !"false".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.cloud.obs.https"));
	}

	static String getSubAdminHost()
	{
		// This returns null when the property is unset.
		return System.getProperty("com.ixdaria.afc.cloud.obs.subAdminHost");
	}
}

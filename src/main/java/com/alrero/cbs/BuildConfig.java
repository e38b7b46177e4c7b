package com.alrero.cbs;

/**
 * Build flags. A release build has developer mode off; the replication-server configuration is
 * read only when the flag is set for the build (system property "com.alrero.cbs.rpsConfig").
 */
public final class BuildConfig
{
	public static final boolean DEV_MODE = "true".equalsIgnoreCase(System.getProperty("com.alrero.cbs.devMode"));

	public static final boolean RPS_CONFIG = "true".equalsIgnoreCase(System.getProperty("com.alrero.cbs.rpsConfig"));

	private BuildConfig()
	{
	}
}

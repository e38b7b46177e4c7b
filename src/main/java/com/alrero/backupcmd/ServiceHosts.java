/*
 * Resolves the survey upload host from system properties. It fails with an IOException when
 * neither property is set, which keeps the upload off.
 */
package com.alrero.backupcmd;

import java.io.IOException;

/**
 * The host the usage survey is uploaded to. It is a setting (system property
 * "com.ixdaria.obc.survey.host", in secure mode "com.ixdaria.obc.survey.secureHost" first); when it
 * is not set the upload is switched off: asking for the host fails and the survey counts as not
 * sent.
 */
public final class ServiceHosts
{
	public static final String HOST_PROPERTY = "com.ixdaria.obc.survey.host";
	public static final String SECURE_HOST_PROPERTY = "com.ixdaria.obc.survey.secureHost";

	private ServiceHosts()
	{
	}

	public static String getHost(boolean secure) throws IOException
	{
		// In secure mode a blank secure host falls back to the plain host; for example, secure
		// host "  " and host " h " give "h" after trimming.
		String host = secure ? System.getProperty(SECURE_HOST_PROPERTY) : null;
		if (host == null || host.trim().length() == 0) host = System.getProperty(HOST_PROPERTY);
		// A blank value counts as unset.
		if (host == null || host.trim().length() == 0)
		{
			throw new IOException("[ServiceHosts.getHost] The survey upload is switched off (" + HOST_PROPERTY + " is not set)");
		}
		return host.trim();
	}
}

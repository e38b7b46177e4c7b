/*
 * Resolves the local computer name from environment variables first, then falls back to a network
 * lookup and finally to "localhost", so the result is never null.
 */
package com.ixdaria.alrero;

import java.net.InetAddress;

/**
 * The name of the computer the client runs on.
 */
public final class HostInfo
{
	private HostInfo()
	{
	}

	/**
	 * The host name from the system (COMPUTERNAME / HOSTNAME), else the local address's name.
	 */
	public static String getHostName()
	{
		String name = System.getenv("COMPUTERNAME");
		if (name == null || name.isEmpty())
		{
			name = System.getenv("HOSTNAME");
		}
		if (name == null || name.isEmpty())
		{
			try
			{
				name = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
				name = "localhost";
			}
		}
		return name;
	}
}

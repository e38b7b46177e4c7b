/*
 * An immutable version string; toString returns it unchanged, so the object can be shown or
 * concatenated directly.
 */
package com.ixdaria.obcs;

/**
 * Version of the client software reported to the backup server.
 */
public class SoftwareVersion
{
	private final String version;

	public SoftwareVersion(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}

	@Override
	public String toString()
	{
		return version;
	}
}

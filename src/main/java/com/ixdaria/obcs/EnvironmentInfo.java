/*
 * Holds an environment's name, created only through of; this class offers no getter for the name.
 */
package com.ixdaria.obcs;

/**
 * The environment an error happened in (the client's AppSettings.getEnvironment), as the error
 * translation is handed it.
 */
public final class EnvironmentInfo
{
	private final String name;

	private EnvironmentInfo(String name)
	{
		this.name = name;
	}

	public static EnvironmentInfo of(String name)
	{
		return new EnvironmentInfo(name);
	}
}

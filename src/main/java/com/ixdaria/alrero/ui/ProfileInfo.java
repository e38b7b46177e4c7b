/*
 * An immutable name holder; the no-argument constructor leaves the name null, standing for no
 * profile.
 */
package com.ixdaria.alrero.ui;

/**
 * What the screens show of a user profile: its name (none for the empty info of no profile).
 */
public class ProfileInfo
{
	private final String name;

	public ProfileInfo()
	{
		this(null);
	}

	public ProfileInfo(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}

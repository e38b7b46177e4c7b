/*
 * Holds the UserProfile a client log set is built for; it is fixed at construction.
 */
package com.ixdaria.alrero;

import com.ixdaria.obc.core.profile.UserProfile;

/**
 * The profile whose logs and reports a client log set shows.
 */
public class ClientProfile
{
	private final UserProfile profile;

	public ClientProfile(UserProfile profile)
	{
		this.profile = profile;
	}

	public UserProfile getUserProfile()
	{
		return profile;
	}
}

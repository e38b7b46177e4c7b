/*
 * Writes out the profile ProfileHandler currently holds through its save method. With no profile
 * loaded it throws IOException instead of doing nothing.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.obc.core.profile.UserProfile;

import java.io.IOException;

/** Stores the current profile (its settings file and the files beside it). */
public final class ProfileStore
{
	private ProfileStore()
	{
	}

	public static void save() throws IOException
	{
		UserProfile profile = ProfileHandler.getCurrentProfile();
		if (profile == null)
		{
			throw new IOException("[ProfileStore.save] No profile loaded.");
		}
		profile.save();
	}
}

/*
 * Implements PrivacyLock for a user profile. The lock state is read from the profile's password on
 * every call, and the kind of lock is a flag given at construction.
 */
package com.ixdaria.alrero.core;

import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obcs.PrivacyLock;

/**
 * The privacy lock of a profile: locked when the profile keeps a password. A password lock is
 * one the user sets in the profile; otherwise the lock is the account's own.
 */
public class CorePrivacyLock implements PrivacyLock
{
	private final UserProfile profile;
	private final boolean passwordLock;

	public CorePrivacyLock(UserProfile profile, boolean passwordLock)
	{
		this.profile = profile;
		this.passwordLock = passwordLock;
	}

	public boolean isLocked()
	{
		// A null profile, a null password or an empty password means the profile is unlocked.
		String password = profile == null ? null : profile.getPassword();
		return password != null && !"".equals(password);
	}

	public boolean isPasswordLock()
	{
		// Fixed at construction and independent of isLocked.
		return passwordLock;
	}
}

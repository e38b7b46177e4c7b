/*
 * Answers privacy-lock questions from the client configuration. The instance method asks the
 * AppConfig it was built with, while getPrivacyLock reads the current configuration from
 * AppContextHolder on each call and builds a new lock.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.alrero.core.CorePrivacyLock;
import com.ixdaria.alrero.ui.AppContextHolder;

/**
 * What the client's configuration sets for every screen: whether the backup server's policies
 * manage the privacy lock, and the lock of the current profile.
 */
public class GlobalProfile
{
	private final AppConfig config;

	public GlobalProfile(AppConfig config)
	{
		this.config = config;
	}

	/** The policies of a managed account set the privacy lock; the user cannot change it. */
	public boolean isPrivacyLockManaged()
	{
		return config.isManaged();
	}

	/** The lock of the current profile (a password lock unless the account's policies manage it), or null without a profile. */
	public static PrivacyLock getPrivacyLock()
	{
		AppConfig config = AppContextHolder.getConfig();
		// With no configuration or no loaded profile, there is no lock to build.
		if (config == null || config.getUserProfile() == null)
		{
			return null;
		}
		return new CorePrivacyLock(config.getUserProfile(), !config.isManaged());
	}
}

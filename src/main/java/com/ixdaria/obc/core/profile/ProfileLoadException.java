/*
 * A ProfileException that carries only a message, so callers can catch profile loading failures
 * apart from other profile errors.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.obx.core.profile.ProfileException;

/**
 * The user profile could not be found or read.
 */
public class ProfileLoadException extends ProfileException
{
	public ProfileLoadException(String msg)
	{
		super(msg);
	}
}

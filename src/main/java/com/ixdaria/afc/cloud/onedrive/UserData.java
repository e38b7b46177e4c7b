/*
 * Implements Credentials by reading both values on each call instead of copying them when
 * constructed.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.alrero.backupcmd.Credentials;
import com.alrero.backupcmd.UserProfile;

/**
 * The credentials of a signed-in OneDrive user: the user's id and the service's current access
 * token.
 */
final class UserData implements Credentials
{
	private final OneDriveStorageService service;
	private final UserProfile user;

	UserData(OneDriveStorageService service, UserProfile user)
	{
		this.service = service;
		this.user = user;
	}

	public String getAccessKey()
	{
		return user.getId();
	}

	public String getSecretKey()
	{
		// This is read on every call, so it returns whatever token the auth provider holds at that
		// moment.
		return service.getAuthProvider().getAccessToken();
	}
}

/*
 * Read and write access to the signed-in account's user ID and display name, implemented by
 * CloudDriveAccessInfo beside IAccessInfo.
 */
package com.ixdaria.alrero.ui;

/** The access of a storage signed in to through its OAuth page: the account it signed in as. */
public interface AuthAccessInfo
{
	String getUserId();

	void setUserId(String userId);

	String getUserDisplayName();

	void setUserDisplayName(String userDisplayName);
}

/*
 * Account data that names the signed-in user by id and display name.
 */
package com.ixdaria.afc.cloud.restclient;

/**
 * The signed-in user of a storage service: id and the name to show.
 */
public interface UserInfo extends UserData
{
	String getId();

	String getDisplayName();
}

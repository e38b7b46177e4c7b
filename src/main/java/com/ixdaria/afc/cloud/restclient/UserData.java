package com.ixdaria.afc.cloud.restclient;

/**
 * The account data a storage service returns after authentication.
 */
public interface UserData
{
}

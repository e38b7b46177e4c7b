/*
 * Immutable result of authentication that carries only the default region reported for the
 * account.
 */
package com.ixdaria.afc.cloud.restclient;

/**
 * What an identity service returned with a token: the account's default region.
 */
public final class TokenResponse
{
	private final String defaultRegion;

	public TokenResponse(String defaultRegion)
	{
		this.defaultRegion = defaultRegion;
	}

	public String getDefaultRegion()
	{
		return defaultRegion;
	}
}

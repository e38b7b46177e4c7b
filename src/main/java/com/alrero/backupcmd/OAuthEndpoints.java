/*
 * Immutable holder of one provider's OAuth endpoints; every getter returns a constructor argument
 * as given, except getTokenUrl. getProtocol returns the same value as getScheme, and
 * getRedirectUrl the same as getRedirectUri. The authorize path is never combined with the host
 * here.
 */
package com.alrero.backupcmd;

/**
 * Where an OAuth 2 provider takes authorizations and issues tokens: its host and scheme, the scope
 * asked for, the authorize and token paths on the host, and the redirect address registered for
 * the client.
 */
public final class OAuthEndpoints
{
	private final String host;
	private final String scheme;
	private final String scope;
	private final String authorizePath;
	private final String tokenPath;
	private final String redirectUri;

	public OAuthEndpoints(String host, String scheme, String scope, String authorizePath, String tokenPath, String redirectUri)
	{
		this.host = host;
		this.scheme = scheme;
		this.scope = scope;
		this.authorizePath = authorizePath;
		this.tokenPath = tokenPath;
		this.redirectUri = redirectUri;
	}

	public String getHost()
	{
		return host;
	}

	/** The scheme with its separator, e.g. "https://". */
	public String getScheme()
	{
		return scheme;
	}

	public String getProtocol()
	{
		return scheme;
	}

	public String getScope()
	{
		return scope;
	}

	public String getAuthorizePath()
	{
		return authorizePath;
	}

	public String getTokenPath()
	{
		return tokenPath;
	}

	/** The token address: scheme, host and token path. */
	public String getTokenUrl()
	{
		// No separator is added after the scheme, so the scheme must carry its own. Exactly one
		// slash goes between host and tokenPath, so a tokenPath that already starts with "/"
		// yields a double slash.
		return scheme + host + "/" + tokenPath;
	}

	public String getRedirectUri()
	{
		return redirectUri;
	}

	public String getRedirectUrl()
	{
		return redirectUri;
	}
}

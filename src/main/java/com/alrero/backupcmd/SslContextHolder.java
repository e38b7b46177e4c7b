/*
 * Builds one TLS SSLContext at construction and exposes only its default socket parameters; a
 * failure to create or initialise the context surfaces as an unchecked IllegalStateException.
 */
package com.alrero.backupcmd;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

/**
 * A TLS context made from the given key managers (null: none) and trust managers, and the socket
 * parameters it uses by default.
 */
final class SslContextHolder
{
	private final SSLContext context;

	SslContextHolder(KeyManager[] keyManagers, TrustManager[] trustManagers)
	{
		try {
			context = SSLContext.getInstance("TLS");
			// A null random source makes the context use its default SecureRandom.
			context.init(keyManagers, trustManagers, null);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("[SslContextHolder] " + e.getMessage(), e);
		}
	}

	SSLParameters getSslParameters()
	{
		return context.getDefaultSSLParameters();
	}
}

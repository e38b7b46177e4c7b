/*
 * Acts as an X509 trust manager with an optional pinned certificate. With a pin, the server's leaf
 * must equal it; without one, every check goes to the JVM's default trust manager. Each server
 * chain seen is kept for getServerCertificates.
 */
package com.ixdaria.afc.cloud;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server whose leaf certificate is the one the user accepted; without one, the JVM's
 * default trust store decides. The server's chain is kept for the caller either way.
 */
public class CertificateTrustManager implements X509TrustManager
{
	private final X509Certificate trusted;
	private volatile X509Certificate[] serverCertificates;

	public CertificateTrustManager(X509Certificate trusted)
	{
		this.trusted = trusted;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Client checks always use the default trust manager, pin or no pin.
		defaultTrustManager().checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// The chain is stored before any check, so a rejected server's certificates are still
		// there for the caller to show.
		serverCertificates = chain;
		if (trusted != null) {
			// Only chain[0] is compared, using equals. A null or empty chain is refused.
			if (chain == null || chain.length == 0 || !trusted.equals(chain[0])) {
				throw new CertificateException("The server certificate is not the trusted one");
			}
			return;
		}
		defaultTrustManager().checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		// Returns a fresh array each call; it is empty when nothing is pinned.
		return trusted != null ? new X509Certificate[] { trusted } : new X509Certificate[0];
	}

	public X509Certificate[] getServerCertificates()
	{
		return serverCertificates;
	}

	/**
	 * Builds a new factory from the default algorithm on each call. Passing a null KeyStore makes
	 * it use the JVM's default trust store. The first X509 manager found is used.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException
	{
		try {
			TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			f.init((KeyStore) null);
			for (TrustManager tm : f.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			// Any setup failure is wrapped so callers only ever see CertificateException.
			throw new CertificateException(e);
		}
		throw new CertificateException("No default trust manager");
	}
}

/*
 * Records the chain through RelaxedTrustManager and accepts a leaf the user trusted. Any other
 * chain goes to the JVM's default X509 trust manager, and its failure propagates.
 */
package com.ixdaria.afc.cloud;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

/**
 * Trusts a server whose certificate the user has trusted, else what the JVM's trust store trusts;
 * the server's chain is kept either way (RelaxedTrustManager), to be shown to the user.
 */
public class TrustedCertsTrustManager extends RelaxedTrustManager
{
	private final List<X509Certificate> trusted;

	public TrustedCertsTrustManager(List<X509Certificate> trusted)
	{
		super(trusted);
		this.trusted = trusted;
	}

	@SneakyThrows
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
		// Called first so the chain is stored even when the default check then rejects it.
		super.checkServerTrusted(chain, authType);
		if (chain != null && chain.length > 0 && trusted != null && trusted.contains(chain[0]))
		{
			return;
		}
		defaultTrustManager().checkServerTrusted(chain, authType);
	}

	/**
	 * Builds a new factory on every server check; init with a null KeyStore loads the JVM's
	 * default trust store, and setup failures become CertificateException.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException
	{
		try
		{
			TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			f.init((KeyStore) null);
			for (TrustManager tm : f.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					return (X509TrustManager) tm;
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new CertificateException(e);
		}
		throw new CertificateException("No default trust manager");
	}
}

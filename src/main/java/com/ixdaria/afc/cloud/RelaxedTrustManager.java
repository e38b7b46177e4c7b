/*
 * Records the server chain of each handshake without rejecting it and names no accepted issuers;
 * subclasses add their own checks over checkServerTrusted while keeping the record.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts the server's chain and keeps it, so the certificate can be shown to the user and saved
 * as trusted (then checked by CertificateTrustManager).
 */
public class RelaxedTrustManager implements X509TrustManager
{
	/**
	 * Volatile because it is written on the handshake thread and read later by the code that shows
	 * the chain; it is null until a server check has run.
	 */
	private volatile X509Certificate[] serverCertificates;

	public RelaxedTrustManager()
	{
	}

	/** The certificates the user has trusted are checked by the host name verifier beside it. */
	public RelaxedTrustManager(java.util.List<?> trusted)
	{
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
	{
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
		serverCertificates = chain;
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}

	public X509Certificate[] getServerCertificates()
	{
		return serverCertificates;
	}
}

/*
 * Apache HttpClient SSL socket factory that uses the given context and hostname verifier and also
 * applies one SSLParameters object, taken from an SslContextHolder, to every socket it prepares.
 */
package com.alrero.backupcmd;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

final class RelaxedSslSocketFactory extends SSLSocketFactory
{
	private SslContextHolder sslContextHolder;

	private SSLParameters sslParameters;

	private com.ixdaria.afc.cloud.RelaxedTrustManager[] trustManagers;

	RelaxedSslSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier, com.ixdaria.afc.cloud.RelaxedTrustManager[] trustManagers)
	{
		super(sslContext, hostnameVerifier);
		this.trustManagers = trustManagers;
		this.sslContextHolder = new SslContextHolder(null, this.trustManagers);
		// The parameters are read once, here, and shared by all sockets this factory prepares.
		this.sslParameters = sslContextHolder.getSslParameters();
	}

	/**
	 * HttpClient calls this hook on each new SSLSocket before the handshake, so the stored
	 * parameters apply to every connection.
	 */
	protected final void prepareSocket(SSLSocket socket)
	{
		socket.setSSLParameters(sslParameters);
	}
}

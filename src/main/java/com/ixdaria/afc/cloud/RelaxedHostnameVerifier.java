/*
 * Checks a TLS peer's host name for Apache HttpClient connections. When the leaf certificate is in
 * the user's trusted list, the name check is skipped; otherwise HttpClient's browser-compatible
 * verifier decides. The three forms that see a certificate follow that rule, and the form that
 * gets only names always defers to the standard verifier.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Host name check of the REST storage clients: a server whose certificate the user has trusted
 * (the destination's certificates) passes whatever its name; any other is checked as a browser
 * would.
 */
public class RelaxedHostnameVerifier implements X509HostnameVerifier
{
	private final List<?> trusted;

	private final X509HostnameVerifier standard = new BrowserCompatHostnameVerifier();

	public RelaxedHostnameVerifier(List<?> trusted)
	{
		this.trusted = trusted;
	}

	private boolean isTrusted(Certificate cert)
	{
		// Matching uses the list's contains, so an equal certificate counts; a null certificate or
		// a null list trusts nothing.
		return cert != null && trusted != null && trusted.contains(cert);
	}

	public boolean verify(String host, SSLSession session)
	{
		try {
			Certificate[] certs = session.getPeerCertificates();
			// A peer that was never verified throws from getPeerCertificates, and that is reported
			// as a failed check, not as an error.
			return (certs.length > 0 && isTrusted(certs[0])) || standard.verify(host, session);
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
	}

	public void verify(String host, javax.net.ssl.SSLSocket ssl) throws java.io.IOException
	{
		Certificate[] certs = ssl.getSession().getPeerCertificates();
		// Only the leaf certificate is compared; an unverified peer or a name mismatch surfaces as
		// an exception from this form.
		if (certs.length == 0 || !isTrusted(certs[0])) standard.verify(host, ssl);
	}

	public void verify(String host, X509Certificate cert) throws SSLException
	{
		if (!isTrusted(cert)) standard.verify(host, cert);
	}

	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
	{
		// No certificate is available in this form, so the trusted list cannot apply.
		standard.verify(host, cns, subjectAlts);
	}
}

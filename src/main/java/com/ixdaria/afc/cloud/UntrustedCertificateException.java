/*
 * Carries a rejected server certificate so the user can be asked to accept it, together with the
 * cause of the rejection.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

import java.security.cert.X509Certificate;

/**
 * The server certificate is not trusted (yet); the user may accept it.
 */
public class UntrustedCertificateException extends CloudException
{
	private final X509Certificate certificate;

	public UntrustedCertificateException(X509Certificate certificate, Throwable cause)
	{
		// A null certificate leaves the message without a subject; otherwise the certificate's
		// X.500 subject name follows.
		super("Untrusted certificate" + (certificate == null ? "" : ": " + certificate.getSubjectX500Principal()), cause);
		this.certificate = certificate;
	}

	public final X509Certificate getCertificate()
	{
		return certificate;
	}
}

/*
 * Checks a TLS host name by first looking the leaf certificate up in the user's trusted list, then
 * comparing the host with the certificate's DNS subject alternative names only. The newCloudDomain
 * argument is not kept.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Accepts a server whose certificate the user has trusted; any other server's certificate must
 * name the host (a DNS name of the certificate, "*." matching one label). The caller's flag for a
 * service's new domain certificate needs nothing more here: that certificate names the host too.
 */
public class TrustedCertsHostnameVerifier implements HostnameVerifier
{
	private final List<X509Certificate> trusted;

	public TrustedCertsHostnameVerifier(List<X509Certificate> trusted, boolean newCloudDomain)
	{
		this.trusted = trusted;
	}

	public boolean verify(String host, SSLSession session)
	{
		try
		{
			Certificate[] chain = session.getPeerCertificates();
			// An empty chain or a non-X.509 leaf fails at once.
			if (chain.length == 0 || !(chain[0] instanceof X509Certificate))
			{
				return false;
			}
			X509Certificate cert = (X509Certificate) chain[0];
			if (trusted != null && trusted.contains(cert))
			{
				return true;
			}
			// Null when the certificate has no alternative names, which means failure here; each
			// entry is a type code followed by a value.
			Collection<List<?>> names = cert.getSubjectAlternativeNames();
			if (names != null)
			{
				for (List<?> name : names)
				{
					// type 2: dNSName
					if (((Integer) name.get(0)).intValue() == 2 && matches(host, (String) name.get(1)))
					{
						return true;
					}
				}
			}
			return false;
		}
		catch (SSLPeerUnverifiedException e)
		{
			return false;
		}
		catch (CertificateParsingException e)
		{
			return false;
		}
	}

	/**
	 * Compares both names lowercased with Locale.ROOT; "*.example.com" matches "a.example.com" but
	 * not "a.b.example.com" or "example.com", since only the host's text from its first dot onward
	 * is compared.
	 */
	private static boolean matches(String host, String pattern)
	{
		host = host.toLowerCase(Locale.ROOT);
		pattern = pattern.toLowerCase(Locale.ROOT);
		if (pattern.startsWith("*."))
		{
			int dot = host.indexOf('.');
			// dot > 0 rejects a host with no dot or one that starts with a dot.
			return dot > 0 && host.substring(dot).equals(pattern.substring(1));
		}
		return host.equals(pattern);
	}
}

/*
 * Exposes the server certificates the user chose to trust for a destination.
 */
package com.ixdaria.afc.cloud;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * An access info whose user has trusted server certificates the JVM's trust store does not.
 */
public interface TrustedCertsAccessInfo
{
	List<X509Certificate> getTrustedCertificates();
}

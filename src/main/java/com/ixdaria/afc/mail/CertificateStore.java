/*
 * Loads a PKCS#12 key store with the password fixed at construction and reports its X.509
 * certificates as JSON. load must succeed before getCertificateInfo, which otherwise throws
 * IllegalStateException. A failed load leaves any earlier store in place, because the field is set
 * only after KeyStore.load returns.
 */
package com.ixdaria.afc.mail;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import org.json.JSONArray;
import org.json.JSONObject;

/** A password-protected PKCS#12 store of the certificates used to sign or encrypt mail. */
public class CertificateStore
{
	private final char[] password;
	private KeyStore store;

	public CertificateStore(String password)
	{
		// A null password becomes a zero-length char array, so load always gets a non-null array.
		this.password = password == null ? new char[0] : password.toCharArray();
	}

	/** Reads the store; a wrong password or a damaged file gives an IOException. */
	public void load(InputStream in) throws IOException, GeneralSecurityException
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(in, password);
		store = ks;
	}

	/**
	 * The X.509 certificates of the store: for each, its alias, subject, issuer, serial number,
	 * validity dates and whether the store holds its private key.
	 */
	public JSONObject getCertificateInfo() throws GeneralSecurityException
	{
		if (store == null)
		{
			throw new IllegalStateException("The certificate store is not loaded");
		}
		// A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses the
		// JVM's default time zone and writes no zone in the text.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray list = new JSONArray();
		for (Enumeration<String> e = store.aliases(); e.hasMoreElements();)
		{
			String alias = e.nextElement();
			Certificate c = store.getCertificate(alias);
			// Skips entries without a certificate, for which getCertificate gives null, and
			// certificates of other types.
			if (!(c instanceof X509Certificate))
			{
				continue;
			}
			X509Certificate x = (X509Certificate) c;
			JSONObject o = new JSONObject();
			o.put("alias", alias);
			o.put("subject", x.getSubjectX500Principal().getName());
			o.put("issuer", x.getIssuerX500Principal().getName());
			// Lower-case hex without leading zeros: serial 255 gives "ff".
			o.put("serial", x.getSerialNumber().toString(16));
			o.put("notBefore", fmt.format(x.getNotBefore()));
			o.put("notAfter", fmt.format(x.getNotAfter()));
			// True only for key entries; the entries reported here hold a certificate, so these
			// carry its private key.
			o.put("hasPrivateKey", store.isKeyEntry(alias));
			list.put(o);
		}
		JSONObject info = new JSONObject();
		// The result is {"certificates": [...]}, with an empty array when the store holds no X.509
		// certificate.
		info.put("certificates", list);
		return info;
	}
}

/*
 * Holds nothing of its own: the access key and secret go unchanged to jets3t's GSCredentials, and
 * this is the type GcsService's constructors require.
 */
package com.ixdaria.afc.cloud.gcs;

import org.jets3t.service.security.GSCredentials;

/**
 * Google Cloud Storage credentials: the HMAC access key and secret of the destination. GcsAccessInfo
 * carries them in its projectId and credentialFile fields (the destination and the web action set
 * them there), so GcsStorageManager hands those two values here.
 */
public class GcsCredentials extends GSCredentials
{
	public GcsCredentials(String accessKey, String secretKey)
	{
		super(accessKey, secretKey);
	}
}

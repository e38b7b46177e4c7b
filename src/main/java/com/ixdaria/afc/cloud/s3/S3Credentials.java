/*
 * Access and secret key pair for an S3-compatible account, passed unchanged to the JetS3t
 * credentials base class.
 */
package com.ixdaria.afc.cloud.s3;

import org.jets3t.service.security.AWSCredentials;

/**
 * The access key and secret key of an S3 or S3-compatible account.
 */
public class S3Credentials extends AWSCredentials
{
	public S3Credentials(String accessKey, String secretKey)
	{
		super(accessKey, secretKey);
	}
}

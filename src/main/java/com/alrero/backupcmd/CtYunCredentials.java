/*
 * Access-key and secret-key credentials for the jets3t library, identified by type name "ctyun"
 * and their own version prefix.
 */
package com.alrero.backupcmd;

import org.jets3t.service.security.ProviderCredentials;

public final class CtYunCredentials extends ProviderCredentials 
{
	public CtYunCredentials(String accessKey, String secretKey)
	{
		super(accessKey, secretKey);
	}

	@Override
	protected final String getTypeName() {return "ctyun";}

	@Override
	protected final String getVersionPrefix() {return "CTYunCredentials";}
}

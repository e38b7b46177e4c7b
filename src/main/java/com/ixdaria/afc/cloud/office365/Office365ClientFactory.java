/*
 * Builds a OneDrive4Biz CloudClient from the settings, taking the settings' user id unless one is
 * passed in, and substituting a fixed client id when the configured one is null or blank.
 */
package com.ixdaria.afc.cloud.office365;

import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CloudType;
import com.alrero.cbs.CloudClient;

class Office365ClientFactory
{
	public static CloudClient create(CloudSettings config)
	{
		String userId = config.getUserId();
		return create(config, userId);
	}
	
	public static CloudClient create(CloudSettings config, String userId)
	{
		String m_clientId = config.getClientId();
		
		return new CloudClient(
					CloudType.OneDrive4Biz, 
					config, 
					(m_clientId == null || "".equals(m_clientId.trim()) ? "YOUR_OFFICE365_CLIENT_ID" : m_clientId), 
					"", 
					userId);
	}
}

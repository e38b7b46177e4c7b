package com.alrero.backupcmd;

import com.sun.jersey.api.client.Client;

/**
 * Defines methods for getting Authenticated Jersey Client
 */
public interface AuthClientProvider
{
	/**
	 * Gets the authenticated Jersey client
	 */
    Client getClient();
    
    /**
     * Gets the OAuth2 access token
     */
    String getAccessToken();
}

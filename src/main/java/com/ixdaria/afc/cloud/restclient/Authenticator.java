/*
 * Supplies a REST client and a current access token for callers.
 */
package com.ixdaria.afc.cloud.restclient;

import com.sun.jersey.api.client.Client;

public interface Authenticator
{
    public Client getClient();

    public String getAccessToken();
}

/*
 * Builds the Jersey client on Apache HttpClient 4 instead of HttpURLConnection. It routes through
 * the proxy from the access info when the proxy has a host, and adds proxy credentials only when a
 * username is set.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.client.apache4.ApacheHttpClient4;
import com.sun.jersey.client.apache4.config.ApacheHttpClient4Config;
import com.sun.jersey.client.apache4.config.DefaultApacheHttpClient4Config;

/**
 * The Jersey client of a REST storage service: Apache HttpClient underneath, which also sends the
 * non-standard verbs (MOVE) the Live API takes, through the access info's proxy when one is set.
 */
public final class ClientFactory
{
    private ClientFactory()
    {
    }

    public static Client createClient(AbstractRemoteAccessInfo accessInfo)
    {
        DefaultApacheHttpClient4Config config = new DefaultApacheHttpClient4Config();
        // A null access info, or a proxy without a host, gives a direct client.
        ProxyInfo proxy = accessInfo == null ? null : accessInfo.getProxyInfo();
        if (proxy != null && proxy.getHost() != null) {
            config.getProperties().put(ApacheHttpClient4Config.PROPERTY_PROXY_URI, "http://" + proxy.getHost() + ":" + proxy.getPort());
            // The password is passed as given, even when it is null, once a username exists.
            if (proxy.getUsername() != null) {
                config.getProperties().put(ApacheHttpClient4Config.PROPERTY_PROXY_USERNAME, proxy.getUsername());
                config.getProperties().put(ApacheHttpClient4Config.PROPERTY_PROXY_PASSWORD, proxy.getPassword());
            }
        }
        return ApacheHttpClient4.create(config);
    }
}

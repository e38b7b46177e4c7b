/*
 * Renews OAuth2 tokens by posting the refresh token to a login host's token endpoint and parsing
 * the JSON answer into new OAuthTokens. Instances are cached per cloud type through getInstance,
 * and only one cloud type is accepted. The endpoints are fixed in the constructor, with host and
 * protocol overridable through system properties; refreshTokens then builds the URL, form body and
 * request on each call. A non-2xx-listed status becomes a RuntimeException, and an unreadable
 * answer a CloudException.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * This class is used to refresh OneDrive OAuth tokens
 */
public final class OneDriveTokenRefresher implements CloudApi {

    /**
     * Cache of OneDriveTokenRefresher, one for each cloud type
     */
    private static Map refresherCache = new HashMap();

    /**
     * Keyed by the enum name, so the first call for a type fixes its key and secret; later calls
     * with other keys still get that first instance.
     */
    public static OneDriveTokenRefresher getInstance(CloudType cloudType, final String consumerKey, final String consumerSecret) {
        String key = cloudType.name();
        OneDriveTokenRefresher refresher = (OneDriveTokenRefresher) refresherCache.get(key);
        if (refresher != null)
            return refresher;
        else {
            refresher = new OneDriveTokenRefresher(cloudType, consumerKey, consumerSecret);
            refresherCache.put(key, refresher);
            return refresher;
        }
    }

    private String clientId;

    private String clientSecret;

    private CloudType cloudType;
    
    private OAuthEndpoints endpoints;
    
    private OneDriveTokenRefresher(CloudType cloudType, final String consumerKey, final String consumerSecret) {
        // Any other cloud type is refused here, so every cached instance has endpoints set.
        if (cloudType != CloudType.OneDrive)
            throw new IllegalArgumentException("Illegal cloud type: " + cloudType);
        this.cloudType = cloudType;
        // Host and protocol default unless the two system properties are set; the scope list,
        // authorize path, token path and redirect URI are fixed.
        if (this.cloudType == CloudType.OneDrive)
            this.endpoints = new OAuthEndpoints(System.getProperty("com.ixdaria.afc.cloud.onedrive.loginHost", "login.live.com"), System.getProperty("com.ixdaria.afc.cloud.onedrive.loginProtocol", "https://"), "wl.signin wl.basic wl.emails wl.skydrive_update wl.offline_access",
                    "oauth20_authorize.srf", "oauth20_token.srf", "https://www.vendor.example/oauth2-one-drive.jsp");

        this.clientId = consumerKey;
        this.clientSecret = consumerSecret;
    }

    public OAuthTokens refreshTokens(OAuthTokens tokens) throws CloudException {

        // Scheme already ends in "://", so plain concatenation gives scheme, host, slash and token
        // path.
        String resource = endpoints.getScheme() + endpoints.getHost() + "/" + endpoints.getTokenPath();
        DefaultClientConfig config = new DefaultClientConfig();
        Client client = new Client(new JerseyClientHandler(), config);
        WebResource webResource = client.resource(resource);
        // Client id and secret go in unencoded, while the redirect URI and refresh token are
        // encoded with BackupUtil.encodePath before joining the form fields.
        String param = "client_id=" + clientId + "&client_secret=" + clientSecret + "&redirect_uri=" + BackupUtil.encodePath(this.endpoints.getRedirectUri())
                + "&grant_type=refresh_token" + "&refresh_token=" + BackupUtil.encodePath(tokens.getRefreshToken());
        ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                .post(ClientResponse.class, param);
        // Only 200, 201 and 202 count as success; the error body is printed only when debugging is
        // on, and the exception carries just the status.
        if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
            if (response.hasEntity()) {
                String error = response.getEntity(String.class);
                if (debugEnabled)
                    System.out.println(error);
            }
            throw new RuntimeException("Failed : HTTP error code: " + response.getStatus());
        } else {
            String json = response.getEntity(String.class);

            // the token JSON holds secrets, so only its arrival is logged
            if (debugEnabled)
                System.out.println("[OAuthUtils.refreshOAuthTokens] New token JSON string received");

            // Unknown JSON fields are ignored, and the parsed token gets its expiry shortened by
            // the OAuthTokens constructor.
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                OAuthToken refreshedToken = mapper.readValue(json.getBytes(), OAuthToken.class);

                OAuthTokens newTokens = new OAuthTokens(refreshedToken);
                return newTokens;
            } catch (Exception ex) {
                throw new CloudException("[OAuthUtils.refreshOAuthTokens] Failed to read value from JSON String", ex);
            }
        }

    }
}

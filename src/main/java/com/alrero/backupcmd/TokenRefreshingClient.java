package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.sun.jersey.api.client.Client;

import java.util.Date;

/**
 * Provide a Jersey Client with Consumer Key headers
 * This is used to refresh OAuth2 access tokens
 */
public final class TokenRefreshingClient implements AuthClientProvider {

    /** The underlying jersey http client */
    private Client client;

    /** The refreshed OAuth2 tokens */
    private OAuthTokens tokens;

    private OneDriveTokenRefresher refresher;
    
    public TokenRefreshingClient(CloudType cloudType, OneDriveAccessInfo oneDriveConfig, String consumerKey, String consumerSecret) {
        // Starts with no access token and an expiry time of 0 ms, so the tokens count as expired
        // and the first getAccessToken call refreshes them.
        this(cloudType, oneDriveConfig, new OAuthTokens(null, oneDriveConfig.getAccessPassword(), new Date(0)), consumerKey, consumerSecret);
    }

    /**
     * Refresh with OAuth 2.0 access tokens that have already been retrieved
     */
    private TokenRefreshingClient(CloudType cloudType, OneDriveAccessInfo oneDriveConfig, OAuthTokens tokens, String consumerKey, String consumerSecret) {
        this.tokens = tokens;
        this.refresher = OneDriveTokenRefresher.getInstance(cloudType, consumerKey, consumerSecret);
        this.client = AbstractRestStorage.createHttpClient(oneDriveConfig);
    }

    @Override
    public final Client getClient() {
        return client;
    }

    @Override
    public final String getAccessToken() {
        // If the refresh fails or returns null, the old tokens are kept and their access token is
        // returned, even though it has expired.
        if (tokens.isAccessTokenExpired()) {
            try {
                OAuthTokens credentials = refresher.refreshTokens(tokens);
                if (credentials != null)
                    tokens = credentials;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return tokens.getAccessToken();
    }

}

/*
 * Keeps one REST client per session and a token that getAccessToken renews on demand through the
 * OneDriveOAuth instance shared by cloud type. Callers need no refresh step of their own, because
 * each token read checks expiry first.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.sun.jersey.api.client.Client;

import java.util.Date;

// Holds the OAuth tokens and the REST client; refreshes the access token when it has expired.
public final class OAuthSession implements Authenticator
{
    private OneDriveOAuth oAuth;
    private Client client;
    private OAuthToken tokenEntity;

    public OAuthSession(CloudType cloudType, OneDriveAccessInfo accessInfo, String sMicrosoftClientId, String sClientSecret)
    {
        this(cloudType, accessInfo, new OAuthToken(null, accessInfo.getAccessPassword(), new Date(0)), sMicrosoftClientId, sClientSecret);
    }

    public OAuthSession(CloudType cloudType, OneDriveAccessInfo accessInfo, OAuthToken tokenEntity, String sMicrosoftClientId, String sClientSecret)
    {
        this.tokenEntity = tokenEntity;
        // getInstance returns the cached instance for this cloud type, so the client id and secret
        // given here are ignored once an instance exists.
        this.oAuth = OneDriveOAuth.getInstance(cloudType, sMicrosoftClientId, sClientSecret);
        this.client = ClientFactory.createClient(accessInfo);
    }

    @Override
    final public Client getClient()
    {
        return client;
    }

    @Override
    final public String getAccessToken()
    {
        if(tokenEntity.isAccessTokenExpired())
        {
            try
            {
                OAuthToken newTokenEntity = oAuth.refreshTokens(tokenEntity);

                if(newTokenEntity != null)
                    tokenEntity = newTokenEntity;
            }
            catch(Exception ex)
            {
                // A failed refresh is only printed: the expired token stays and its access token
                // is still returned. A null refresh result also keeps the old token.
                ex.printStackTrace();
            }
        }

        return tokenEntity.getAccessToken();
    }

    final public String getRefreshToken()
    {
        return tokenEntity.getRefreshToken();
    }
}

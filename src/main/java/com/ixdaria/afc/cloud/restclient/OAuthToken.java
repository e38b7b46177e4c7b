/*
 * Holds a token grant and reports whether its access token is still usable. The entity constructor
 * turns a relative expires_in into an absolute expiry, 60 seconds early.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.restclient.entity.onedrive.OAuthTokenEntity;

import java.util.Date;

/**
 * An access token, the refresh token that renews it and the time the access token expires.
 */
public final class OAuthToken
{
    private final String accessToken;
    private final String refreshToken;
    private final Date expiry;

    public OAuthToken(String accessToken, String refreshToken, Date expiry)
    {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiry = expiry;
    }

    /**
     * The tokens of a grant; the access token counts as expired 60 s before the expires_in it came with.
     */
    public OAuthToken(OAuthTokenEntity entity)
    {
        // With expires_in 3600, the expiry is now plus 3540 s. Any value of 60 or less gives an
        // expiry that is already reached.
        this(entity.getAccess_token(), entity.getRefresh_token(), new Date(System.currentTimeMillis() + (entity.getExpires_in() - 60) * 1000L));
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public boolean isAccessTokenExpired()
    {
        // A missing token or expiry counts as expired, and so does an expiry at exactly the
        // current time.
        return accessToken == null || expiry == null || !expiry.after(new Date());
    }
}

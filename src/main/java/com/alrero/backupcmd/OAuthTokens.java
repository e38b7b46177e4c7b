/*
 * Holds OAuth2 access and refresh tokens with an expiry time, built from given values or from a
 * parsed token answer.
 */
package com.alrero.backupcmd;

import java.util.Date;

import org.jets3t.service.security.OAuth2Tokens;

/**
 * Stores OAuth2 tokens
 */
public final class OAuthTokens extends OAuth2Tokens {

    public OAuthTokens(String accessToken, String refreshToken, Date expiryTime) {
        super(accessToken, refreshToken, expiryTime);
    }
    
    public OAuthTokens(OAuthToken token) {
        // Expiry is set 600 s early: expiresIn 3600 gives an expiry 3000 s from now.
        super(token.getAccessToken(), token.getRefreshToken(), new Date(new Date().getTime() + (token.getExpiresIn() - 600) * 1000));    // Assume deviation tolerance of 600s
    }
}

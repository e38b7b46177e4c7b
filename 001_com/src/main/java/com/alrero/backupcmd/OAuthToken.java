package com.alrero.backupcmd;

/**
 * A token class for OAuth2 Authentication.
 **/
public class OAuthToken
{
    /**
     * Returns the expiry in seconds.
     * <p>
     * 
     * Note: The amount of time (in seconds) that the access_token is valid.
     * 
     * @return The expiry in seconds.
     */
    public final int getExpiresIn()
    {
        return 0;
    }

    /**
     * Returns the access token.
     * 
     * @return The access token.
     */
    public final String getAccessToken()
    {
        return null;
    }

    public final String getRefreshToken()
    {
        return null;
    }

    /**
     * Returns the string representation of the object.
     * 
     * @return The string representation of the object.
     */
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        String token_type = null;
        builder.append("token_type: " + token_type + "\n");

        int expires_in = getExpiresIn();
        builder.append("expires_in: " + expires_in + "\n");

        String scope = null;
        builder.append("scope: " + scope + "\n");

        String access_token = null;
        builder.append("access_token: " + access_token + "\n");

        String refresh_token = null;
        builder.append("refresh_token: " + refresh_token + "\n");

        String account_id = null;
        builder.append("user_id: " + account_id + "\n");

        return builder.toString();
    }
}

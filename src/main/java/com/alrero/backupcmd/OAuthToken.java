/*
 * Data object for a JSON token response, filled by Jackson directly into the annotated private
 * fields, since it has no setters. A property missing from the response leaves its field at the
 * Java default: null for strings, 0 for expires_in. Only the expiry, access token and refresh
 * token have getters; token type, scope and user id are shown only by toString.
 */
package com.alrero.backupcmd;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A token class for OAuth2 Authentication.
 **/
public class OAuthToken
{
    @JsonProperty("token_type") private String token_type;

    /**
     * Stays 0 when the response carries no expires_in.
     */
    @JsonProperty("expires_in") private int expires_in;

    @JsonProperty("scope") private String scope;

    @JsonProperty("access_token") private String access_token;

    @JsonProperty("refresh_token") private String refresh_token;

    /**
     * Bound from the JSON property user_id despite the field's name; only toString reads it.
     */
    @JsonProperty("user_id") private String account_id;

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
        return expires_in;
    }

    /**
     * Returns the access token.
     * 
     * @return The access token.
     */
    public final String getAccessToken()
    {
        return access_token;
    }

    public final String getRefreshToken()
    {
        return refresh_token;
    }

    /**
     * Returns the string representation of the object.
     * 
     * @return The string representation of the object.
     */
    public String toString()
    {
        // Writes one "name: value" line per field, each ending in a newline, using the JSON names,
        // so account_id appears as user_id. A null value prints as "null".
        StringBuilder builder = new StringBuilder();

        builder.append("token_type: " + token_type + "\n");

        builder.append("expires_in: " + expires_in + "\n");

        builder.append("scope: " + scope + "\n");

        builder.append("access_token: " + access_token + "\n");

        builder.append("refresh_token: " + refresh_token + "\n");

        builder.append("user_id: " + account_id + "\n");

        return builder.toString();
    }
}

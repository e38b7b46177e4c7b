/*
 * Jackson bean for an OAuth token answer; field names mirror the JSON keys, so no mapping
 * annotations are needed.
 */
package com.ixdaria.afc.cloud.restclient.entity.onedrive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The token endpoint's answer to a code or refresh-token grant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthTokenEntity
{
	private String access_token;
	private String refresh_token;
	/**
	 * Lifetime of the access token in seconds, as OAuth 2.0 defines it; 0 when the answer omits
	 * it.
	 */
	private int expires_in;

	public String getAccess_token() { return access_token; }
	public void setAccess_token(String access_token) { this.access_token = access_token; }
	public String getRefresh_token() { return refresh_token; }
	public void setRefresh_token(String refresh_token) { this.refresh_token = refresh_token; }
	public int getExpires_in() { return expires_in; }
	public void setExpires_in(int expires_in) { this.expires_in = expires_in; }
}

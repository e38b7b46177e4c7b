/*
 * Fetches a token from the auth URL by posting API-key credentials as JSON. From the answer it
 * stores the token, account id, default region, expiry and the per-region endpoints of the
 * "cloudFiles" catalog entry through the inherited setters. Any failure is thrown as a
 * RuntimeException, which AbstractStorageService.authenticate turns into an HttpResponseException
 * with status 0. useRegion then picks which stored endpoint storage requests use.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.ixdaria.afc.cloud.restclient.entity.openstack.AuthenticationEntity;
import com.alrero.backup.CloudUtils;
import com.sun.jersey.api.client.ClientResponse;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;

/**
 * A Rackspace identity (Keystone v2.0 with API-key credentials) session: the password of the
 * access info is the account's API key, and the object store is the "cloudFiles" service.
 */
public final class IdentitySession extends OpenStackCredentials
{
	private String defaultRegion;

	public IdentitySession(AbstractRemoteAccessInfo access, URL authUrl)
	{
		super(access, authUrl);
	}

	@Override
	protected String refreshAccessToken()
	{
		// The JSON body is built as text, with the username and password passed through toJsonText
		// before being inserted.
		String body = "{\"auth\": {\"RAX-KSKEY:apiKeyCredentials\": {\"username\": \"" + toJsonText(getUsername()) + "\", \"apiKey\": \"" + toJsonText(getPassword()) + "\"}}}";
		ClientResponse response = client.resource(getAuthUrl().toString()).accept(MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, body);
		// Statuses 200 and 203 are both accepted as success. Any other status fails and includes
		// the response body, when there is one, in the message.
		if (response.getStatus() != 200 && response.getStatus() != 203) {
			throw new RuntimeException("[IdentitySession.refreshAccessToken] Failed: HTTP error code: " + response.getStatus() + (response.hasEntity() ? ", error message: " + response.getEntity(String.class) : ""));
		}
		try {
			AuthenticationEntity auth = CloudUtils.fromJson(response.getEntity(String.class), AuthenticationEntity.class);
			String token = auth.getAccess().getToken().getId();
			// The token, account id and region are stored before the expiry is parsed.
			setAccessToken(token);
			setAccountId(auth.getAccess().getUser().getId());
			defaultRegion = auth.getAccess().getUser().getDefaultRegion();
			// The expiry is parsed as UTC with milliseconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			setTokenExpiry(sdf.parse(auth.getAccess().getToken().getExpires()));
			Map<String, String> endpoints = new HashMap<String, String>();
			for (AuthenticationEntity.Access.ServiceCatalog catalog : auth.getAccess().getServiceCatalog()) {
				// Only endpoints of the "cloudFiles" entry are kept, keyed by region. A later
				// endpoint for the same region replaces an earlier one.
				if ("cloudFiles".equals(catalog.getName())) {
					for (AuthenticationEntity.Access.ServiceCatalog.EndPoint endpoint : catalog.getEndpoints()) {
						endpoints.put(endpoint.getRegion(), endpoint.getPublicURL());
					}
				}
			}
			setEndpoints(endpoints);
			return token;
		} catch (Exception e) {
			// Parse and read failures of any kind are rethrown as a RuntimeException with the
			// cause kept.
			throw new RuntimeException("[IdentitySession.refreshAccessToken] Cannot read the token response: " + e.getMessage(), e);
		}
	}

	/**
	 * The region the account uses when none is chosen.
	 */
	public String getDefaultRegion()
	{
		return defaultRegion;
	}

	/**
	 * Storage requests go to the endpoint of this region.
	 */
	void useRegion(String region)
	{
		setRegion(region);
	}
}

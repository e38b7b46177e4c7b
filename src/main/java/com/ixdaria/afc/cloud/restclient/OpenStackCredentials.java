package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.restclient.entity.openstack.AuthenticationEntity;
import com.alrero.backup.CloudUtils;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Credentials for the rest api of OpenStack.
 *
 */
public class OpenStackCredentials extends AbstractAuthenticator implements CloudStorage {

	/** Endpoint urls by region. */
	private Map<String, String> endpoints;

	/** Account id taken from the storage url of the current region. */
	private String accountId;

	private AbstractRemoteAccessInfo accessInfo;
	private URL authUrl;
	private String tenantId;

	/** Current region for this credentials. */
	private String region;

	/** A set of regions of the cloud storage. */
	private Set<String> regions;

	/** rest api client */
	protected Client client;

	/**
	 * Constructor for OpenStackCredentials.
	 * @param access OpenStackAccessInfo
	 * @param authUrl authentication url
	 */
	public OpenStackCredentials(final AbstractRemoteAccessInfo access, final URL authUrl) {
		this(access, null, authUrl);
	}

	/**
	 * Constructor for OpenStackCredentials.
	 * @param access OpenStackAccessInfo
	 * @param tenantId tenant id, not stored
	 * @param authUrl authentication url
	 */
	private OpenStackCredentials(final AbstractRemoteAccessInfo access, final String tenantId, final URL authUrl) {
		super(access.getUsername(), access.getPassword(), null);
		this.accessInfo = access;
		this.authUrl = authUrl;
		this.endpoints = null;
		this.accountId = null;
		this.tenantId = null;
		this.region = null;
		this.regions = null;
		this.client = createClient(this.accessInfo);
	}

	/**
	 * get the rest api client
	 * @return client the rest api client
	 */
	public final Client getClient() {
		return client;
	}

	/**
	 * Posts a password login to the auth URL and stores the token, account id, expiry and swift
	 * endpoints. Only statuses 200, 201 and 202 count as success; any other status throws
	 * RuntimeException. Returns null if no token was read.
	 */
	@Override
	protected String refreshAccessToken() {
		boolean returnValue = false;

		if (infoEnabled)
			System.out.println("[OpenstackCredentials.refreshAccessToken] Access token has to be refreshed.");

		final WebResource resource = client.resource(authUrl.toString());
		// The tenant id is taken from OpenStackAccessInfo on the first refresh and cached in the
		// field. For any other access info it stays null.
		final String tenantId = this.tenantId != null ? this.tenantId : this.accessInfo instanceof OpenStackAccessInfo ? ((OpenStackAccessInfo) this.accessInfo).getTenantId() != null ? (this.tenantId = ((OpenStackAccessInfo) this.accessInfo).getTenantId()) : null : null;
		// Each value is escaped before it goes into the hand-built JSON, so a password such as a"b
		// becomes a\"b. A null tenant is sent as an empty string.
		final String reqStr = new StringBuilder("{\"auth\": {\"tenantId\": \"").append(tenantId == null ? "" : toJsonText(tenantId)).append("\", \"passwordCredentials\": {\"username\": \"").append(toJsonText(getUsername())).append("\", \"password\": \"").append(toJsonText(getPassword())).append("\"}}}").toString();
		final ClientResponse response = resource.accept(MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, reqStr);

		String responseEntity = null;
		String accessToken = null;
		if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
			// The error message includes the response body when there is one, and otherwise the
			// status family and reason phrase.
			if (response.hasEntity())
				throw new RuntimeException(new StringBuilder("[OpenStackCredentials.refreshAccessToken] Failed: HTTP error code: ").append(response.getStatus()).append(", error message: ").append(response.getEntity(String.class)).toString());
			else {
				final Response.StatusType statusInfo = response.getStatusInfo();
				throw new RuntimeException(new StringBuilder("[OpenStackCredentials.refreshAccessToken] Failed: HTTP error code: ").append(response.getStatus()).append(", response status type: ").append(statusInfo.getFamily()).append(", reason phrase: ").append(statusInfo.getReasonPhrase()).append(", status code: ").append(statusInfo.getStatusCode()).toString());
			}
		} else {
			responseEntity = response.getEntity(String.class);
			try {
				final AuthenticationEntity auth = CloudUtils.fromJson(responseEntity, AuthenticationEntity.class);
				// The token is stored and returned from here on, even if a later step fails and is
				// caught below.
				accessToken = auth.getAccess().getToken().getId();
				setAccessToken(accessToken);
				// Clearing the account id here makes getAccountId take it again from the storage
				// URL of the current region.
				setAccountId(null);

				// Set expiry
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				// Expiry strings end in a literal Z and are read as UTC.
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
				setTokenExpiry(sdf.parse(auth.getAccess().getToken().getExpires()));

				final Map<String, String> endpoints = new HashMap<String, String>();

				// Get endpoint list for the given tenant.
				AuthenticationEntity.Access.ServiceCatalog serviceCatalog = null;
				// The first catalog named "swift" is used. Later ones are ignored.
				for (AuthenticationEntity.Access.ServiceCatalog catalog : auth.getAccess().getServiceCatalog()) {
					if (catalog.getName().equals("swift")) {
						serviceCatalog = catalog;
						break;
					}
				}

				// When a tenant id is given, a missing swift catalog is an error. Without a tenant
				// id, an empty endpoint map is accepted.
				if (tenantId == null || tenantId.equals("") || serviceCatalog != null) {
					if (serviceCatalog != null) {
						for (AuthenticationEntity.Access.ServiceCatalog.EndPoint endpoint : serviceCatalog.getEndpoints()) {
							// The first endpoint's region becomes the default only when no region
							// is set yet, so a later refresh keeps the current region.
							if (region == null)
								region = endpoint.getRegion();
							// If a region appears twice, the later endpoint's URL replaces the
							// earlier one.
							endpoints.put(endpoint.getRegion(), endpoint.getPublicURL());
						}
					}

					this.endpoints = endpoints;
					returnValue = true;
				} else
					throw new CloudException(new StringBuilder("[OpenStackCredentials.refreshAccessToken] Failed to obtain endpoint list of swift service").toString());

			} catch (JsonMappingException e) {
				// Parse and I/O failures are printed and not rethrown. The caller gets whatever
				// token had been read so far.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} finally {
				if (infoEnabled && !returnValue)
					System.out.println("[OpenstackCredentials.refreshAccessToken] Failed to refresh access token!");
			}
		}

		return accessToken;
	}

	/**
	 * Escapes a value for use inside a JSON string literal.
	 * @param value value to escape
	 * @return escaped text
	 */
	protected static String toJsonText(final Object value) {
		// String.valueOf turns null into the text "null". The result has no surrounding quotes,
		// e.g. a\b becomes a\\b.
		return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
	}

	/**
	 * Get endpoint for a given region.
	 * @param region region name
	 * @return endpoint url
	 */
	protected final String getEndpoint(final String region) {
		// Endpoints are null until a refresh or setEndpoints has run. Calling this before then
		// throws NullPointerException.
		return this.endpoints.get(region);
	}

	/**
	 * get storage url
	 * @return storage URL
	 */
	public final String getStorageUrl() {
		return this.region == null ? null : getEndpoint(this.region);
	}

	/**
	 * Set the endpoint list.
	 * @param endpoints endpoint list
	 */
	protected final void setEndpoints(final Map<String, String> endpoints) {
		this.endpoints = endpoints;
	}

	/**
	 * Auth URL
	 */
	public final URL getAuthUrl() {
		return authUrl;
	}

	/**
	 * @return AccountID will only be available after refreshAccessToken
	 */
	public final String getAccountId() {
		if (this.accountId == null) {
			final String storageUrl = getStorageUrl();
			if (storageUrl != null) {
				// Uses the last path segment of the storage URL, e.g. ".../v1/AUTH_x" gives
				// "AUTH_x". It is cached once found; while the storage URL is null, every call
				// tries again.
				this.accountId = storageUrl.substring(storageUrl.lastIndexOf("/") + 1);
			}
		}
		return this.accountId;
	}

	/**
	 * Returns the current default region for this storage.
	 * @return region
	 */
	protected final void setAccountId(final String accountId) {
		this.accountId = accountId;
	}

	public final String getRegion() {
		return this.region;
	}

	/**
	 * Set the default region for this storage.
	 * @param region region
	 */
	protected final void setRegion(final String region) {
		this.region = region;
	}

	/**
	 * Get all regions available for this Storage Service.
	 * @return list of regions available
	 */
	public final Set<String> getRegions() {
		// Returns null until endpoints are known.
		if (endpoints == null)
			return null;
		// Builds the set in lazy loading way
		if (regions == null) {
			// Built once from the endpoint keys. Later changes to the endpoints are not reflected
			// in this set.
			regions = new HashSet<String>();
			regions.addAll(endpoints.keySet());
		}
		return regions;
	}
}

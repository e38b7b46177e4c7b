/*
 * Gets an OpenStack access token by POSTing the username, password and optional tenant id as JSON
 * to the configured identity URL. From the reply it records the token, the user id as session id,
 * the expiry, and the public URL for each region of the "swift" service catalog entry. fetchToken
 * overrides the base class's token hook and fills the state that getEndpoint, getServiceEndpoint
 * and getAccountName read. Those getters therefore only give useful results after a fetch has
 * succeeded and the reply held a swift entry.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.restclient.entity.openstack.AuthenticationEntity;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class OpenStackCredentials extends AbstractRestStorage implements CloudApi
{
	private URL url;
	protected Client client;
	private String serviceUrl;
	private String accountName;
	private AbstractRemoteAccessInfo settings;
	private String tenantId;
	private Map endpoints;

	public OpenStackCredentials( AbstractRemoteAccessInfo settings, URL url )
	{
		this( settings, null, url );
	}

	/**
	 * All lookup state starts empty, and only fetchToken or setServiceUrl fill it in. The HTTP
	 * client is built once here from the settings and reused for every token request.
	 */
	private OpenStackCredentials( AbstractRemoteAccessInfo settings, String tenantId, URL url )
	{
		super( settings.getUsername(), settings.getPassword(), null );
		this.settings = settings;
		this.url = url;
		this.endpoints = null;
		this.accountName = null;
		this.tenantId = null;
		this.serviceUrl = null;

		this.client = createHttpClient( settings );
	}

	public final Client getClient()
	{
		return this.client;
	}

	@Override
	protected String fetchToken()
	{
		ClientResponse response = null;
		String accToken = null;
		boolean refreshed = false;

		if( debugEnabled )
			System.out
			.println( "[OpenstackCredentials.refreshAccessToken] Access token has to be refreshed." );

		WebResource resource = client.resource( url.toString() );
		String tenantId = this.tenantId;

		// A tenant already cached wins. Otherwise an OpenStackAccessInfo supplies one and it is cached, so
		// later refreshes reuse it.
		if( tenantId != null )
			tenantId = this.tenantId;
		else if( settings instanceof OpenStackAccessInfo )
		{
			OpenStackAccessInfo occ = ( OpenStackAccessInfo )settings;
			if( occ.getTenantId() != null )
				this.tenantId = occ.getTenantId();
			tenantId = this.tenantId;
		}

		// "{ auth: { tenantId: '', passwordCredentials: { username: '',
		// password: '', ... } }, ... }"
		String payload =
				"{\"auth\": {\"tenantId\": \"" + ( ( tenantId == null ) ? "" : escapeJson( tenantId ) )
						+ "\", " + "\"passwordCredentials\": {\"username\": \"" + escapeJson( settings.getUsername() )
						+ "\", \"password\": \"" + escapeJson( settings.getPassword() ) + "\"}}}";

		response =
				resource.accept( MediaType.APPLICATION_JSON_TYPE )
				.type( MediaType.APPLICATION_JSON_TYPE )
				.post( ClientResponse.class, payload );

		// Any status other than 200, 201 or 202 becomes a RuntimeException. The message carries
		// the response body when there is one; otherwise it carries the status family, reason
		// phrase and code.
		if( ( response.getStatus() != 200 ) && ( response.getStatus() != 201 ) && ( response.getStatus() != 202 ) )
		{
			if( response.hasEntity() )
			{
				String errmsg = response.getEntity( String.class );
				throw new RuntimeException(
						"[OpenStackCredentials.refreshAccessToken] Failed: HTTP error code: " + response.getStatus() + ", error message: "
								+ errmsg );
			}
			else
			{
				Response.StatusType statusInfo = response.getStatusInfo();
				throw new RuntimeException( "[OpenStackCredentials.refreshAccessToken] Failed: HTTP error code: " + response.getStatus()
						+ ", response status type: " + statusInfo.getFamily() + ", reason phrase: " + statusInfo.getReasonPhrase()
						+ ", status code: " + statusInfo.getStatusCode() );
			}
		}

		String text = response.getEntity( String.class );

		try
		{
			// If parsing the body fails, the exception is printed and null is returned. setToken
			// runs before the expiry is parsed, so a later parse failure still returns the token
			// but leaves the endpoints unchanged.
			AuthenticationEntity authResponse = BackupUtil.fromJson( text, AuthenticationEntity.class );
			accToken = authResponse.getAccess().getToken().getId();
			setToken( accToken );
			setSessionId( authResponse.getAccess().getUser().getId() );

			// The expiry is read as UTC, to whole seconds, with a literal Z at the end.
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
			sdf.setTimeZone( TimeZone.getTimeZone( "GMT+0:00" ) );
			setTokenExpiry( sdf.parse( authResponse.getAccess().getToken().getExpires() ) );

			Map endpoints = new HashMap();
			AuthenticationEntity.Access.ServiceCatalog ent = null;

			// Picks the first catalog entry named "swift"; ent is reset to null after every
			// non-matching entry, so it stays null when none matches.
			Iterator itSce = authResponse.getAccess().getServiceCatalog().iterator();
			while( itSce.hasNext() )
			{
				ent = ( AuthenticationEntity.Access.ServiceCatalog )itSce.next();
				if( ent.getName().equals( "swift" ) )
					break;
				else
					ent = null;
			}
			// A missing swift entry is only an error when a non-empty tenant was sent. Without a
			// tenant the token is kept and the endpoint map is replaced with an empty one.
			if( ( tenantId != null ) && !( tenantId.equals( "" ) ) && ( ent == null ) )
				throw new CloudException(
						"[OpenStackCredentials.refreshAccessToken] Failed to obtain endpoint list of swift service" );

			if( ent != null )
			{
				AuthenticationEntity.Access.ServiceCatalog.EndPoint ep = null;
				Iterator it = ent.getEndpoints().iterator();

				while( it.hasNext() )
				{
					ep = ( AuthenticationEntity.Access.ServiceCatalog.EndPoint )it.next();
					// The first endpoint's region becomes the default service region, and later
					// refreshes keep it because serviceUrl is only set while it is null. If two
					// endpoints share a region, the later public URL wins.
					if( this.serviceUrl == null )
						this.serviceUrl = ep.getRegion();
					endpoints.put( ep.getRegion(), ep.getPublicURL() );
				}
			}

			// Each refresh that gets this far replaces the whole map, so regions from an earlier
			// catalog do not survive.
			this.setEndpoints( endpoints );

			refreshed = true;
		}
		catch( JsonMappingException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		catch( ParseException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( debugEnabled && !refreshed )
				System.out
				.println( "[OpenstackCredentials.refreshAccessToken] Failed to refresh access token!" );
		}

		return accToken;
	}

	// escapes a value for use inside a JSON string literal
	private static String escapeJson( String value )
	{
		if( value == null )
			return null;
		StringBuilder sb = new StringBuilder( value.length() );
		for( int i = 0; i < value.length(); i++ )
		{
			char ch = value.charAt( i );
			if( ( ch == '"' ) || ( ch == '\\' ) )
				sb.append( '\\' ).append( ch );
			else if( ch < 0x20 )
				sb.append( String.format( "\\u%04x", ( int )ch ) );
			else
				sb.append( ch );
		}
		return sb.toString();
	}

	/**
	 * Reads the map filled by the last fetch; that map is null before the first fetch, so a fetch
	 * must come first.
	 */
	public final String getEndpoint( String region )
	{
		return ( ( String )endpoints.get( region ) );
	}

	public final String getServiceEndpoint()
	{
		if( serviceUrl == null )
			return null;
		return getEndpoint( serviceUrl );
	}

	protected final void setEndpoints( Map endpoints )
	{
		this.endpoints = endpoints;
	}

	public final URL getUrl()
	{
		return this.url;
	}

	/**
	 * Caches the text after the last slash of the default region's endpoint; for example, an
	 * endpoint ending in /v1/AUTH_abc gives AUTH_abc. While no endpoint is known it returns null
	 * and tries again on the next call.
	 */
	public final String getAccountName()
	{
		if( accountName == null )
		{
			String endpoint = getServiceEndpoint();
			int i;

			if( endpoint != null )
			{
				i = endpoint.lastIndexOf( "/" );
				accountName = endpoint.substring( ( i + 1 ) );
			}
		}

		return accountName;
	}

	/**
	 * A region set here outlasts later fetches, because fetchToken only picks a default region
	 * while serviceUrl is null.
	 */
	protected final void setServiceUrl( String serviceUrl )
	{
		this.serviceUrl = serviceUrl;
	}
}

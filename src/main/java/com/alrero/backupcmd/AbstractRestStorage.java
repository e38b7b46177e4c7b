/*
 * Holds the endpoint, region and access token for a REST storage client, and builds the Jersey
 * client that requests go through. getAccessToken checks the token against its expiry and, when it
 * is stale, calls fetchToken under the object lock so that one thread refreshes at a time.
 * Subclasses override fetchToken and report the new expiry through setTokenExpiry.
 * createHttpClient is static and does not touch that state: it turns a storage setting's proxy and
 * certificate list into an Apache-backed Jersey client with a pooled connection manager, its own
 * HTTPS scheme and fixed timeouts.
 */
package com.alrero.backupcmd;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.client.apache4.ApacheHttpClient4;
import com.sun.jersey.client.apache4.config.DefaultApacheHttpClient4Config;
import com.sun.jersey.multipart.impl.MultiPartWriter;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.SyncBasicHttpParams;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.util.LogHelper;

/**
 * Abstract Storage REST Service client implementation that handles low-level authentication and other request/response functions.
 **/
public abstract class AbstractRestStorage implements com.ixdaria.afc.cloud.CloudStorageService, AuthClientProvider
{
	private String endpoint;

	private String region;

	private String sessionId;

	private String token;

	/**
	 * Expiry of the current token. When null, a token counts as valid for as long as it is
	 * non-null; see getAccessToken.
	 */
	private Date tokenExpiry;

	/**
	 * True only while fetchToken runs inside getAccessToken's synchronized block.
	 */
	private volatile boolean refreshing;

	/**
	 * Constructor for AbstractRestStorage.
	 * 
	 * @param endpoint The storage endpoint or host.
	 * @param region The region location.
	 * @param accessToken The optional access token.
	 */
	public AbstractRestStorage(String endpoint, String region, String accessToken)
	{
		this.endpoint = endpoint;
		this.region = region;
		// accessToken may be null; with no expiry set, a null token makes the first getAccessToken
		// call fetch one.
		this.token = accessToken;
		this.tokenExpiry = null;
		this.refreshing = false;
	}

	/**
	 * Returns the endpoint or the host.
	 * 
	 * @return The endpoint or the host.
	 */
	public final String getEndpoint()
	{
		return endpoint;
	}

	/**
	 * Returns the region.
	 * 
	 * @return The region.
	 */
	public final String getRegion()
	{
		return region;
	}

	/**
	 * Returns the access token.
	 * 
	 * @return The access token.
	 */
	public final String getAccessToken()
	{
		boolean tokenExpired = false;

		// Without an expiry, the token counts as expired only when it is absent, so a token from
		// the constructor or setToken is reused indefinitely.
		if (tokenExpiry == null)
		{
			tokenExpired = token == null;
		}
		else
		{
			// Treat the token as expired 30 seconds ahead of its expiry
			Date now = new Date(System.currentTimeMillis() + 30000L);
			// Example: with the expiry 20000 ms away, now plus 30000 ms lies past it, so the token
			// is refreshed although it is still valid.
			tokenExpired = tokenExpiry.before(now);
		}
		
		if (tokenExpired)
		{
			// NOTE: "sync" is only performed on the fetching token call. Otherwise, we have to lock all calls
			// with "sync(this)"
			synchronized(this)
			{
				if (!refreshing)
				{
					try
					{
						// The flag is set before the call and cleared in finally, so an exception
						// from fetchToken reaches the caller without leaving refreshing stuck at
						// true.
						refreshing = true;
						// tokenExpiry is not changed here, so a new expiry must arrive through
						// setTokenExpiry; otherwise the old expiry stays in the past and the next
						// call fetches again.
						token = fetchToken();
					}
					finally
					{
						refreshing = false;
					}
				}
				else
				{
					// Wait while another thread fetches a new token
					try
					{
						while(refreshing) wait(200);
					}
					catch(InterruptedException e)
					{
						// Do nothing
					}
				}
			}
		}

		// This is the field's current value, which is still null if fetchToken returned null.
		return token;
	}
	
	/**
	 * Sets the session id.
	 * 
	 * @param sessionId The session id to be set.
	 */
	protected final void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Sets the access token.
	 * 
	 * @param token The access token.
	 */
	public final void setToken(String token)
	{
		// Replaces the token but leaves tokenExpiry as it was.
		this.token = token;
	}

	/**
	 * Sets the token expiry date.
	 * 
	 * @param tokenExpiry The token expiry date to be set.
	 */
	public final void setTokenExpiry(Date tokenExpiry)
	{
		this.tokenExpiry = tokenExpiry;
	}
	
	/**
	 * Refreshes the token.
	 * 
	 * @return The new token.
	 */
	protected String fetchToken()
	{
		// The default refresh returns the current token unchanged, so without an override a
		// missing or expired token stays as it is.
		return token;
	}

	/**
	 * Returns the Jersey client.
	 * 
	 * @param storageSetting The storage setting.
	 * @return The Jersey client.
	 * @throws CloudException If there is any exception.
	 */
	@SneakyThrows
	public static Client createHttpClient(com.ixdaria.afc.cloud.AbstractRemoteAccessInfo storageSetting)
	{
		if (DEBUG)
		{
			String logMsg = MessageFormat.format("{0}[RestStorageService.getHttpClient]  Creating Apache Client ...", LogHelper.getLogPrefix());
			System.out.println(logMsg);
		}
		
		// @SneakyThrows lets checked exceptions leave this method without a throws clause.
		try
		{
			// With DefaultApacheHttpClient4Config, the properties below configure the Apache
			// HttpClient 4 handler. MultiPartWriter adds multipart request bodies, and the POJO
			// mapping feature turns on JSON binding of plain classes.
			ClientConfig cc = new DefaultApacheHttpClient4Config();
			cc.getClasses().add(MultiPartWriter.class);
			cc.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

			Map<String, Object> ccProps = cc.getProperties();
			com.ixdaria.afc.cloud.ProxyInfo proxySetting = storageSetting.getProxyInfo();
			
			if (proxySetting != null)
			{
                String sProxyHost       = proxySetting.getHost();
                // The port is turned into a string and parsed back; the 80 below is only the
                // starting value, and a NumberFormatException becomes a CloudException that names
                // the bad value.
                String sProxyPort       = String.valueOf(proxySetting.getPort());

                int iProxyPort = 80;
                try
                {
                    iProxyPort = Integer.parseInt(sProxyPort);
                }
                catch(NumberFormatException e)
                {
                    throw new CloudException("[RestStorageService.getHttpClient] Invalid sProxyPort='" + sProxyPort + "'", e);
                }
				ccProps.put("com.sun.jersey.impl.client.httpclient.proxyURI", "http://" + sProxyHost + ":" + iProxyPort);

				String proxyUser = proxySetting.getUsername();
				
                // A null or empty user name or password removes the property, so the client is
                // built without that proxy credential.
                if (proxyUser == null || proxyUser.equals(""))
                {
                    ccProps.remove("com.sun.jersey.impl.client.httpclient.proxyUsername");
                }
                else
                {
    				ccProps.put("com.sun.jersey.impl.client.httpclient.proxyUsername", proxyUser);
                }
				
				String proxyPassword = proxySetting.getPassword();

                if (proxyPassword == null || proxyPassword.equals(""))
                {
                    ccProps.remove("com.sun.jersey.impl.client.httpclient.proxyPassword");
                }
                else
                {
    				ccProps.put("com.sun.jersey.impl.client.httpclient.proxyPassword", proxyPassword);
                }
			}

			// The pool is handed to Jersey first and changed afterwards; the https scheme
			// registered on its registry below still reaches the client, because the same object
			// is shared.
			PoolingClientConnectionManager mgr = new PoolingClientConnectionManager();
			ccProps.put("com.sun.jersey.impl.client.httpclient.connectionManager", mgr);

			// The same certificate list is passed to both the trust manager and the hostname
			// verifier.
			ArrayList validRets = storageSetting.getCertificates();
			com.ixdaria.afc.cloud.RelaxedTrustManager trustManager = new com.ixdaria.afc.cloud.RelaxedTrustManager(validRets);
			ccProps.put("com.ixdaria.afc.cloud.RelaxedTrustManager", trustManager);
			com.ixdaria.afc.cloud.RelaxedTrustManager[] trustManagers = new com.ixdaria.afc.cloud.RelaxedTrustManager[]{ trustManager };
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, SECURE_RANDOM);
			com.ixdaria.afc.cloud.RelaxedHostnameVerifier hostnameVerifier = new com.ixdaria.afc.cloud.RelaxedHostnameVerifier(validRets);
			RelaxedSslSocketFactory sslSocketFactory = new RelaxedSslSocketFactory(sslContext, hostnameVerifier, trustManagers);
			// Registers https on port 443 with the custom socket factory, replacing the https
			// entry in the pool's default scheme registry.
			Scheme schemeReg = new Scheme("https", 443, sslSocketFactory);
			mgr.getSchemeRegistry().register(schemeReg);

			HttpParams params = new SyncBasicHttpParams();
			DefaultHttpClient.setDefaultHttpParams(params);
			// Expect: 100-continue makes the client send the headers first and wait for the
			// server's reply before it streams a request body.
			params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
			ccProps.put("com.sun.jersey.impl.client.httpclient.httpParams", params);

			ApacheHttpClient4 client = ApacheHttpClient4.create(cc);
			// Timeouts are in milliseconds: 60 s to read and 10 s to connect.
			client.setReadTimeout(60000);
			client.setConnectTimeout(10000);

			AbstractHttpClient httpClient = (AbstractHttpClient) client.getClientHandler().getHttpClient();
			// Zero retries, with requestSentRetryEnabled false, so the client never resends a
			// failed request on its own.
			httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
			
			return client;
		}
		catch (NoSuchAlgorithmException nsae)
		{
			// Checked exceptions from SSLContext setup are wrapped as CloudException so callers
			// see a single exception type.
			throw new CloudException("[RestStorageService.getHttpClient] Unexpected NoSuchAlgorithmException", nsae);
		}
		catch (KeyManagementException kme)
		{
			throw new CloudException("[RestStorageService.getHttpClient] Unexpected KeyManagementException", kme);
		}
	}
}

/*
 * Builds, once per manager, the GraphService that Exchange Online work goes through.
 * getGraphService reads the service and token URLs from system properties, creates a CloudClient
 * for the account and gives it a refresh token: the account's stored one, or one that signIn gets
 * by posting a password grant to the token URL. The service is then kept in graphService under the
 * object's lock, so later calls reuse the same client and never sign in again.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.alrero.cbs.CloudClient;
import com.ixdaria.afc.cloud.CloudAccount;
import com.ixdaria.afc.cloud.CloudContext;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.office365.Office365Exception;
import com.ixdaria.afc.cloud.office365.Office365Manager;
import com.ixdaria.afc.io.FileOperations;
import com.ixdaria.afc.io.IOContext;
import com.ixdaria.afc.util.ThreadLimiter;
import com.ixdaria.afc.util.WorkerPool;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Exchange Online of a Microsoft 365 account: signs the account in and hands the Graph service on
 * it. An account with a refresh token uses it; one with a user name and password signs in with
 * them (the token service's password grant). The Graph and token URLs are the Office 365 settings
 * com.ixdaria.afc.cloud.office365.serviceUrl / .tokenUrl (Microsoft's without them).
 */
public class ExchangeOnlineManager
{
	private final CloudAccount account;
	private final CloudContext context;
	/**
	 * Null until the first getGraphService call; written and read only inside that synchronized
	 * method.
	 */
	private GraphService graphService;

	public ExchangeOnlineManager(CloudAccount account, ProxySettings proxySettings, ThreadLimiter limiter, CloudContext context, FileOperations io,
		boolean debug)
	{
		this.account = account;
		this.context = context;
	}

	public ExchangeOnlineManager(CloudAccount account, String workingDir, WorkerPool pool, CloudContext context, IOContext io, boolean debug)
	{
		this.account = account;
		this.context = context;
	}

	public synchronized GraphService getGraphService() throws Office365Exception
	{
		// Lazy set-up; the synchronized method keeps two threads from building two clients or
		// signing in twice.
		if (graphService == null) {
			// May be null and goes to setAccess as it is, whereas the token URL falls back to
			// CloudClient.TOKEN_URL.
			String serviceUrl = System.getProperty(Office365Manager.SERVICE_URL_PROPERTY);
			String tokenUrl = System.getProperty(Office365Manager.TOKEN_URL_PROPERTY, CloudClient.TOKEN_URL);
			// An account with a null or empty app client id uses the fixed default id string, both
			// for the client and for signIn.
			String clientId = account.getAppClientId() == null || account.getAppClientId().isEmpty() ? "YOUR_OFFICE365_CLIENT_ID" : account.getAppClientId();
			CloudClient client = new CloudClient(CloudType.OneDrive4Biz, context, clientId, "", account.getUserName());
			String refreshToken = account.getRefreshToken();
			// A stored refresh token wins; only a null or empty one leads to the password sign-in,
			// whose refusal surfaces here as Office365Exception.
			if (refreshToken == null || refreshToken.isEmpty()) {
				refreshToken = signIn(tokenUrl, clientId);
			}
			client.setAccess(refreshToken, serviceUrl, tokenUrl);
			graphService = new GraphService(client, 3);
		}
		return graphService;
	}

	/** The password grant: the account's user name and password for a refresh token. */
	private String signIn(String tokenUrl, String clientId) throws Office365Exception
	{
		// Each key and value is URL-encoded as UTF-8, so a password containing & or = cannot break
		// the form; a null password is sent as empty. offline_access in the scope asks the token
		// service to return a refresh token.
		String body = form("grant_type", "password") + "&" + form("client_id", clientId) + "&" + form("username", account.getUserName()) + "&"
			+ form("password", account.getPassword() == null ? "" : account.getPassword()) + "&" + form("scope", "https://graph.microsoft.com/.default offline_access");
		try {
			// Posts the form with the form content type and reads the whole response body as a
			// string.
			HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(tokenUrl))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
			// The body is parsed whatever the status, so a refusal's error fields can go into the
			// exception message.
			JSONObject json = new JSONObject(r.body());
			// A non-200 status and a 200 without refresh_token both count as refused; the message
			// uses error_description, else error, else an empty string.
			if (r.statusCode() != 200 || !json.has("refresh_token")) {
				throw new Office365Exception("[ExchangeOnlineManager.signIn] Sign-in of " + account.getUserName() + " refused: "
					+ json.optString("error_description", json.optString("error")));
			}
			return json.getString("refresh_token");
		} catch (IOException e) {
			throw new Office365Exception("[ExchangeOnlineManager.signIn] " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the catch cleared, so callers can still see that
			// the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new Office365Exception("[ExchangeOnlineManager.signIn] interrupted", e);
		}
	}

	/**
	 * Encodes one key=value pair; URLEncoder turns spaces into +, as the form content type
	 * expects.
	 */
	private static String form(String k, String v)
	{
		return URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8);
	}
}

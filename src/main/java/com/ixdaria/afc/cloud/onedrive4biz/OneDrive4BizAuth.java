package com.ixdaria.afc.cloud.onedrive4biz;

import com.alrero.backup.BackupOptions;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.OneDrive4BizAccessInfo;
import com.ixdaria.afc.cloud.office365.Office365Manager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The sign-in of a OneDrive for Business destination: the consent page of the application (client
 * id of the setting com.ixdaria.afc.cloud.office365.clientId, secret ….clientSecret) and the trade
 * of the code it gives back for a refresh token at the token URL (Office365Manager's setting).
 */
public class OneDrive4BizAuth
{
	static final String LOGIN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";

	/** The client id and secret of the last consent page handed out, for the code that comes back. */
	private static String authClientId, authClientSecret;

	public static String getClientId(String region, boolean branded, int index)
	{
		return System.getProperty("com.ixdaria.afc.cloud.office365.clientId");
	}

	public static String getDefaultTopDir(String clientId)
	{
		return BackupOptions.getAppName();
	}

	public static synchronized String getAuthUrl(String clientId, String clientSecret, OneDrive4BizAccessInfo ai)
	{
		authClientId = clientId;
		authClientSecret = clientSecret;
		return tokenUrl().replaceFirst("/token$", "/authorize") + "?client_id=" + encode(clientId)
			+ "&response_type=code&scope=" + encode("offline_access Files.ReadWrite.All User.Read");
	}

	/** The consent page names no redirect address, so the trade sends none either. */
	public static synchronized String getRefreshToken(String redirectUri, String authCode) throws CloudException
	{
		return exchangeCode(tokenUrl(), authClientId, authClientSecret, null, authCode);
	}

	private static String tokenUrl()
	{
		return System.getProperty(Office365Manager.TOKEN_URL_PROPERTY, LOGIN_URL);
	}

	/** Posts the authorization_code grant to the token URL; the answer's refresh_token. */
	public static String exchangeCode(String tokenUrl, String clientId, String clientSecret, String redirectUri, String code) throws CloudException
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(tokenUrl).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String form = "grant_type=authorization_code&code=" + encode(code) + "&client_id=" + encode(clientId)
				+ (clientSecret == null ? "" : "&client_secret=" + encode(clientSecret))
				+ (redirectUri == null ? "" : "&redirect_uri=" + encode(redirectUri));
			try (OutputStream out = c.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() != 200)
			{
				throw new CloudException("[OneDrive4BizAuth.exchangeCode] The sign-in refused the code: HTTP " + c.getResponseCode());
			}
			try (InputStream in = c.getInputStream())
			{
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("refresh_token");
			}
		}
		catch (java.io.IOException e)
		{
			throw new CloudException("[OneDrive4BizAuth.exchangeCode] " + e.getMessage(), e);
		}
	}

	private static String encode(String s)
	{
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}
}

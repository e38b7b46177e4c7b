package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import lombok.SneakyThrows;

import java.util.Arrays;

/**
 * Google OAuth flow for one client id and secret. The consent URL is built at construction.
 */
final class GDriveAuthorization {

	private String clientId;

	private String clientSecret;

	private HttpTransport transport;

	private JsonFactory jsonFactory;

	private GoogleAuthorizationCodeFlow flow;

	private GoogleCredential credential;

	public String authorizationUrl;

	public GDriveAuthorization(String clientId, String clientSecret, ProxyInfo proxyInfo) {
		super();
		this.clientId = clientId;
		this.clientSecret = clientSecret;

		transport = GDriveCloudManager.createHttpTransport(proxyInfo);

		jsonFactory = new JacksonFactory();

		// Build flow and the user authorization URL.
		GDriveAuthorization self = this;
		// Offline access with a forced approval prompt makes Google return a refresh token in the
		// token response.
		flow = new GoogleAuthorizationCodeFlow.Builder(self.transport, self.jsonFactory, self.clientId, self.clientSecret, Arrays.asList("https://www.googleapis.com/auth/drive")).setAccessType("offline")
		    .setApprovalPrompt("force").build();
		// Out-of-band redirect: the user copies the code by hand. The same redirect URI must be
		// sent again when the code is exchanged.
		authorizationUrl = flow.newAuthorizationUrl().setRedirectUri("urn:ietf:wg:oauth:2.0:oob").build();
	}

	/** 
	 * Exchange the temporary code with Google to get access token and refresh token.
	 * 
	 * @param authCode Authorization/Authentication Key for Google Drive after return from consent page
	 * @return refresh token granted by Google
	 * @throws CloudException thrown if the code cannot be exchanged for tokens
	 */
	@SneakyThrows
	public final synchronized String exchangeAuthCode(String authCode)
	{
		// The method is synchronized because it replaces the shared credential. SneakyThrows lets
		// the CloudException escape without a throws clause.
		try
		{
			// Exchange for an access token
			GoogleTokenResponse tokenResponse = flow.newTokenRequest(authCode).setRedirectUri("urn:ietf:wg:oauth:2.0:oob").execute();
			// Create a credential representation of the access token.
			credential = new GoogleCredential.Builder().setTransport(transport).setJsonFactory(jsonFactory).setClientSecrets(clientId, clientSecret).build().setFromTokenResponse(tokenResponse);
		}
		catch (Exception e)
		{
			throw new CloudException("[GDriveManager$GDriveAuthorization.getOAuth2TokensByTempKey] Failed to get OAuth2Tokens after retrieved from GDrive", e);
		}
		return credential.getRefreshToken();
	}
}

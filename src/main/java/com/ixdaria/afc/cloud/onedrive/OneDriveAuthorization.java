package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.cloud.restclient.OAuthSession;
import com.ixdaria.afc.cloud.restclient.OAuthToken;
import com.ixdaria.afc.cloud.restclient.OneDriveOAuth;

/**
 * OneDrive OAuth client for one client id and secret. The consent URL is built at construction.
 */
final class OneDriveAuthorization {

	public String authorizationUrl;
	private String clientId;
	private String clientSecret;
	private OneDriveOAuth restClient;
	private OneDriveAccessInfo storageInfo;

	public OneDriveAuthorization(String clientId, String clientSecret, OneDriveAccessInfo storageInfo) {
		super();

		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.storageInfo = storageInfo;

		// Build the OAuth client and the user authorization URL.
		restClient = OneDriveOAuth.getInstance(CloudType.OneDrive, clientId, clientSecret);
		// If the URL cannot be built, authorizationUrl stays null and callers must check it.
		try {
			authorizationUrl = restClient.buildAuthorizationUrl();
		} catch(CloudException e) {
			e.printStackTrace();
			authorizationUrl = null;
		}
	}

	/** 
	 * Exchange the temporary code with Microsoft to get access token and refresh token.
	 * 
	 * @param authCode Authorization/Authentication Key for OneDrive after return from consent page
	 * @return refresh token granted by Microsoft
	 */
	public final synchronized String exchangeAuthCode(String authCode) throws CloudException {
		String refreshToken = null;
		// Any failure, including a runtime one, is rethrown as a CloudException carrying the
		// cause's message.
		try {
			OAuthToken token = restClient.exchangeCodeForTokens(authCode);
			// The refresh token is read through a session built from the exchanged token.
			OAuthSession session = new OAuthSession(CloudType.OneDrive, storageInfo, token, clientId, clientSecret);
        	refreshToken = session.getRefreshToken();
		} catch(Exception e) {
			throw new CloudException("[OneDriveManager$OneDriveAuthorization.getOAuth2TokensByTempKey] Failed to get OAuth2Tokens after retrieved from OneDrive: " + e.getMessage(), e);
		}
		return refreshToken;
    }
}

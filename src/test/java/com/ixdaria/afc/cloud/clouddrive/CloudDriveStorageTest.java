package com.ixdaria.afc.cloud.clouddrive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaria.afc.cloud.office365.Office365Manager;
import com.ixdaria.afc.cloud.onedrive4biz.OneDrive4BizAuth;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The sign-in: the code of the consent page is traded with the same redirect the page asked for. */
class CloudDriveStorageTest
{
	@Test
	void theCodeIsTradedWithTheConsentPagesRedirect() throws Exception
	{
		String consent = CloudDriveStorage.getAuthUrl("client", "secret", null);
		String consentRedirect = consent.contains("redirect_uri=") ? consent.replaceAll(".*redirect_uri=([^&]*).*", "$1") : null;
		HttpServer token = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		token.createContext("/", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String redirect = form.contains("redirect_uri=") ? form.replaceAll(".*redirect_uri=([^&]*).*", "$1") : null;
			// as the service does: a redirect in the trade must be the one of the consent request
			byte[] body = (java.util.Objects.equals(redirect, consentRedirect) ? "{\"refresh_token\":\"r1\"}" : "{}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(java.util.Objects.equals(redirect, consentRedirect) ? 200 : 400, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		token.start();
		System.setProperty("com.ixdaria.afc.cloud.clouddrive.tokenUrl", "http://127.0.0.1:" + token.getAddress().getPort() + "/token");
		System.setProperty(Office365Manager.TOKEN_URL_PROPERTY, "http://127.0.0.1:" + token.getAddress().getPort() + "/token");
		try
		{
			assertEquals("r1", CloudDriveStorage.getRefreshToken("http://127.0.0.1/signed-in", "code"));
			// the OneDrive for Business consent page names no redirect either
			OneDrive4BizAuth.getAuthUrl("client", null, null);
			assertEquals("r1", OneDrive4BizAuth.getRefreshToken("http://127.0.0.1/signed-in", "code"));
		}
		finally
		{
			System.clearProperty("com.ixdaria.afc.cloud.clouddrive.tokenUrl");
			System.clearProperty(Office365Manager.TOKEN_URL_PROPERTY);
			token.stop(0);
		}
	}
}

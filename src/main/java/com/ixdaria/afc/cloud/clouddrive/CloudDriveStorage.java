package com.ixdaria.afc.cloud.clouddrive;

import com.alrero.backup.BackupOptions;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.onedrive4biz.OneDrive4BizAuth;
import com.ixdaria.alrero.ui.CloudDriveAccessInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A CloudDrive storage and its sign-in: the consent page at the setting
 * com.ixdaria.afc.cloud.clouddrive.authUrl and the trade of its code at ….tokenUrl. The program
 * holds no CloudDrive storage client, so no manager is one of these: a test of such a destination
 * ends at CloudManager's "unsupported".
 */
public interface CloudDriveStorage
{
	String getUserId();

	String getUserDisplayName();

	static String getDefaultTopDir(String clientId)
	{
		return BackupOptions.getAppName();
	}

	static String getAuthUrl(String clientId, String clientSecret, CloudDriveAccessInfo ai)
	{
		return System.getProperty("com.ixdaria.afc.cloud.clouddrive.authUrl", "https://www.amazon.com/ap/oa") + "?client_id="
			+ URLEncoder.encode(clientId == null ? "" : clientId, StandardCharsets.UTF_8) + "&response_type=code&scope=clouddrive%3Aread_all+clouddrive%3Awrite";
	}

	/** The consent page names no redirect address, so the trade sends none either. */
	static String getRefreshToken(String redirectUri, String authCode) throws CloudException
	{
		return OneDrive4BizAuth.exchangeCode(System.getProperty("com.ixdaria.afc.cloud.clouddrive.tokenUrl", "https://api.amazon.com/auth/o2/token"),
			System.getProperty("com.ixdaria.afc.cloud.clouddrive.clientId"), System.getProperty("com.ixdaria.afc.cloud.clouddrive.clientSecret"), null, authCode);
	}
}

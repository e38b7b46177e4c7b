/*
 * Checks an update server for a newer client. It requests the update index over HTTP with the
 * server URL as a query parameter and loads it into UpdateIndex. It returns the first AutoUpdate
 * entry whose patch matches this product, version, computer name and OS user, together with that
 * patch's URL.
 */
package com.alrero.backup;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obcs.GlobalConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the update server (setting com.ixdaria.obcs.update.host, as the scheduler does) whether a
 * newer client exists: its update index (UpdateIndex) offers a version whose patch fits this
 * product, version, host, OS and user (AutoUpdateEntry.matchPatch), and names its download.
 */
public class UpdateManager
{
	/**
	 * @param serverUrl the backup server the client is registered with (sent along)
	 * @return the newer version, or null when none is offered to this client
	 */
	public UpdateData checkForUpdate(String serverUrl) throws IOException
	{
		// The host comes from a system property with a built-in default. A null serverUrl is sent
		// as the text "null".
		String url = "http://" + System.getProperty("com.ixdaria.obcs.update.host", "www.update-host.example")
				+ "/update/index.xml?server=" + URLEncoder.encode(String.valueOf(serverUrl), StandardCharsets.UTF_8.name());
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The limits are 10 s to connect and 30 s per read, so an unreachable server ends in an
		// IOException instead of hanging.
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		UpdateIndex index = new UpdateIndex();
		// An HTTP error status makes getInputStream throw an IOException, so the caller gets an
		// exception rather than null.
		try (InputStream in = c.getInputStream())
		{
			index.load(in);
		}
		// the first AutoUpdate entry with a patch for this product, version, host, OS and user
		for (AutoUpdateEntry entry : index.getAutoUpdates())
		{
			if (entry.matchPatch(Edition.PRODUCT_CODE, GlobalConfig.getVersion(), AppConfig.getComputerName(),
					System.getProperty("user.name"), null))
			{
				// getVersion(false) returns the plain version without the '!' exclusion list.
				return new UpdateData(entry.getVersion(false), entry.getMatchedPatch().getUrl());
			}
		}
		return null;
	}
}

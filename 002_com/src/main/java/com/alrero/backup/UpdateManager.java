package com.alrero.backup;

import com.ixdaria.obcs.GlobalConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the update server (setting com.ixdaria.obcs.update.host, as the scheduler does) whether a
 * newer client exists: its update index names the latest version and its download.
 */
public class UpdateManager
{
	private static final Pattern VERSION = Pattern.compile("version=\"([^\"]+)\"");
	private static final Pattern URL_ATTR = Pattern.compile("url=\"([^\"]+)\"");

	/**
	 * @param serverUrl the backup server the client is registered with (sent along)
	 * @return the newer version, or null when this one is current
	 */
	public UpdateData checkForUpdate(String serverUrl) throws IOException
	{
		String url = "http://" + System.getProperty("com.ixdaria.obcs.update.host", "www.update-host.example")
				+ "/update/index.xml?server=" + URLEncoder.encode(String.valueOf(serverUrl), StandardCharsets.UTF_8.name());
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		String index;
		try (InputStream in = c.getInputStream())
		{
			index = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher v = VERSION.matcher(index);
		if (!v.find() || v.group(1).equals(GlobalConfig.getVersion()))
		{
			return null;
		}
		Matcher u = URL_ATTR.matcher(index);
		return new UpdateData(v.group(1), u.find() ? u.group(1) : null);
	}
}

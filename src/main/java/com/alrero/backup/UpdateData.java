/*
 * Carries the version and download URL of an offered update.
 */
package com.alrero.backup;

/**
 * A newer version offered by the update server: its version and where it is downloaded.
 */
public class UpdateData
{
	private final String version;
	private final String url;

	public UpdateData(String version, String url)
	{
		this.version = version;
		this.url = url;
	}

	public String getVersion()
	{
		return version;
	}

	public String getUrl()
	{
		return url;
	}
}

/*
 * Adds the site type string to an index entry; it is stored as given and getSiteType returns it
 * unchanged.
 */
package com.ixdaria.afc.cloud.office365.sharepoint.element;

/**
 * Index entry of a site or site collection, with its site type (e.g. STS, GROUP for a Team site,
 * TEAMCHANNEL for a private channel site).
 */
public class SiteIndexedInfo extends SharePointElement.IndexedInfo
{
	private final String siteType;

	public SiteIndexedInfo(String path, boolean selected, boolean deleted, String siteType)
	{
		super(path, selected, deleted);
		this.siteType = siteType;
	}

	public String getSiteType()
	{
		return siteType;
	}
}

/*
 * Jackson bean for a Microsoft Graph site; fields absent from the JSON stay null and extra
 * properties are ignored.
 */
package com.ixdaria.afc.cloud.restclient.entity.graphapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A Microsoft Graph site (GET /sites/...): id, names, web address and its site collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SiteCollectionEntity
{
	private String id;
	private String name;
	private String displayName;
	private String webUrl;
	/**
	 * Kept as a raw map so whatever the nested object holds is read without a dedicated type.
	 */
	private Map<String, Object> siteCollection;

	/**
	 * A no-argument constructor lets Jackson create the object before calling the setters.
	 */
	public SiteCollectionEntity()
	{
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getWebUrl() { return webUrl; }
	public void setWebUrl(String webUrl) { this.webUrl = webUrl; }
	public Map<String, Object> getSiteCollection() { return siteCollection; }
	public void setSiteCollection(Map<String, Object> siteCollection) { this.siteCollection = siteCollection; }
}

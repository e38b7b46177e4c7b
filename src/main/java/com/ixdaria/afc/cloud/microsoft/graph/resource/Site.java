/*
 * A serializable bean for a SharePoint site: its ids, names, web URL and site-collection details.
 * Only plain accessors, with every field null until set.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * SharePoint site.
 */
public class Site implements Serializable
{
	protected String id;
	protected String name;
	protected String displayName;
	protected String webUrl;
	/**
	 * The site-collection details are an untyped map of the response's nested object. Callers read
	 * its keys themselves.
	 */
	protected java.util.Map<String, Object> siteCollection;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getWebUrl()
	{
		return webUrl;
	}

	public void setWebUrl(String webUrl)
	{
		this.webUrl = webUrl;
	}

	public java.util.Map<String, Object> getSiteCollection()
	{
		return siteCollection;
	}

	public void setSiteCollection(java.util.Map<String, Object> siteCollection)
	{
		this.siteCollection = siteCollection;
	}
}

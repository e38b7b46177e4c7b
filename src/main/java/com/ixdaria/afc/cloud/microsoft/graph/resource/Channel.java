/*
 * A serializable bean for a Teams channel read from a Graph response. Each getter and setter only
 * reads or replaces one field, so every field is null until it is set.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * Teams channel.
 */
public class Channel implements Serializable
{
	protected String id;
	protected String displayName;
	protected String description;
	/**
	 * This is kept as a plain string, and no check limits it to known membership types.
	 */
	protected String membershipType;
	/**
	 * This holds the text the response carried, and nothing here parses it into a date.
	 */
	protected String createdDateTime;
	protected String webUrl;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getMembershipType()
	{
		return membershipType;
	}

	public void setMembershipType(String membershipType)
	{
		this.membershipType = membershipType;
	}

	public String getCreatedDateTime()
	{
		return createdDateTime;
	}

	public void setCreatedDateTime(String createdDateTime)
	{
		this.createdDateTime = createdDateTime;
	}

	public String getWebUrl()
	{
		return webUrl;
	}

	public void setWebUrl(String webUrl)
	{
		this.webUrl = webUrl;
	}
}

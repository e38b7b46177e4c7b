/*
 * A serializable bean for one page of a Graph collection, deserialized with Jackson. The value
 * list holds the page's items. A caller requests the next page while nextLink is non-null, and
 * keeps deltaLink for the next delta round.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One page of a Graph collection: the values, and the links to the next page or (delta queries)
 * to the next round.
 */
public class ListResourceResponse<T> implements Serializable
{
	protected List<T> value;
	/**
	 * Each link stays null when the response carries no such property, for example nextLink on a
	 * collection's last page.
	 */
	protected String nextLink;
	protected String deltaLink;

	public List<T> getValue()
	{
		return value;
	}

	public void setValue(List<T> value)
	{
		this.value = value;
	}

	@JsonProperty("@odata.nextLink")
	public String getNextLink()
	{
		return nextLink;
	}

	@JsonProperty("@odata.nextLink")
	public void setNextLink(String nextLink)
	{
		this.nextLink = nextLink;
	}

	@JsonProperty("@odata.deltaLink")
	public String getDeltaLink()
	{
		return deltaLink;
	}

	@JsonProperty("@odata.deltaLink")
	public void setDeltaLink(String deltaLink)
	{
		this.deltaLink = deltaLink;
	}
}

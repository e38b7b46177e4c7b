/*
 * Walks a paged collection lazily: hasNext drains the current page, then calls fetchPage and load
 * takes the next one. load replaces the page iterator and sets sSkipToken from nextLink. It keeps
 * sDeltaToken from the last deltaLink and marks the last page when nextLink is absent. A subclass
 * must override fetchPage or fetchNextPage, or the first fetch throws
 * UnsupportedOperationException.
 */
package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Pages through a Graph collection. A subclass requests one page with fetchPage() (or
 * fetchNextPage()), using sSkipToken (and sDeltaToken for delta queries), which this class takes
 * from the nextLink/deltaLink of the page before. The iteration ends after a page without nextLink.
 */
public abstract class ResourceIterator<T> implements Iterator<T>
{
	public String sSkipToken = null;
	public String sDeltaToken = null;
	private Iterator<T> page = null;
	private boolean bLastPage = false;

	protected ResourceIterator()
	{
	}

	/**
	 * @param first the first page, already fetched (null: fetch it on the first hasNext).
	 */
	protected ResourceIterator(ListResourceResponse first)
	{
		if (first != null) {
			load(first);
		}
	}

	protected ListResourceResponse fetchPage() throws RestClientException
	{
		return fetchNextPage();
	}

	protected ListResourceResponse fetchNextPage() throws RestClientException
	{
		throw new UnsupportedOperationException("[" + getClass().getName() + "] no page request");
	}

	/** The delta token of the last page, to start the next round of a delta query. */
	public String getDeltaToken()
	{
		return sDeltaToken;
	}

	/**
	 * A null response or null value list leaves page null, which makes hasNext stop. sDeltaToken
	 * is only overwritten when a deltaLink is present, so the final page's token survives. The
	 * skip token is looked up in two spellings, lower case first.
	 */
	@SuppressWarnings("unchecked")
	private void load(ListResourceResponse resp)
	{
		List<T> values = resp == null ? null : resp.getValue();
		page = values != null ? values.iterator() : null;
		String next = resp == null ? null : resp.getNextLink();
		sSkipToken = param(next, "$skiptoken");
		if (sSkipToken == null) {
			sSkipToken = param(next, "$skipToken");
		}
		if (resp != null && resp.getDeltaLink() != null) {
			sDeltaToken = param(resp.getDeltaLink(), "$deltatoken");
		}
		bLastPage = next == null || next.isEmpty();
	}

	/**
	 * Splits the query after the first '?' on '&' and URL-decodes the keys. For
	 * "items?$top=5&$skiptoken=X%3D1" and "$skiptoken" it returns "X=1". A key without '=' gives
	 * "", and no '?' or no match gives null.
	 */
	static String param(String link, String name)
	{
		if (link == null) {
			return null;
		}
		int q = link.indexOf('?');
		if (q < 0) {
			return null;
		}
		for (String kv : link.substring(q + 1).split("&")) {
			int e = kv.indexOf('=');
			String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8);
			if (k.equals(name)) {
				return e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	@Override
	public boolean hasNext()
	{
		// Loops so that an empty page that still has a nextLink leads straight to another fetch.
		// Before the first load, page is null, so the first page is always fetched.
		while (page == null || !page.hasNext()) {
			if (page != null && bLastPage) {
				return false;
			}
			try {
				load(fetchPage());
			} catch (RestClientException e) {
				// Iterator.hasNext cannot throw a checked exception, so a request failure surfaces
				// as this unchecked one with the cause kept.
				throw new IllegalStateException(e.getMessage(), e);
			}
			if (page == null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public T next()
	{
		if (!hasNext()) {
			throw new NoSuchElementException("[" + getClass().getSimpleName() + ".next] The iteration has no more elements.");
		}
		return page.next();
	}
}

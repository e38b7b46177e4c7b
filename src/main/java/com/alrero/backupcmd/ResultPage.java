/*
 * One page of listing results, built in one of two ways. Offset-based pages trim the items to the
 * limit and set hasMore when there were extra items; marker-based pages set hasMore from a
 * non-null continuation marker alone. getEndOffset serves offset-based paging and getMarker serves
 * marker-based paging.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A result page class.
 */
public final class ResultPage
{
	private boolean hasMore;

	private List items;

	private int offset;

	private int limit;
	
	private String marker;
	
	/**
	 * Default constructor using the default offset and limit.
	 */
	public ResultPage()
	{
		this(DEFAULT_OFFSET);
	}

	/**
	 * Private constructor which applies the default offset and limit.
	 * 
	 * @param offset The offset value (the default offset is used instead).
	 */
	private ResultPage(int offset)
	{
		this(DEFAULT_OFFSET, DEFAULT_LIMIT);
	}
	
	/**
	 * Private constructor to set the offset and the limit of the first item.
	 * 
	 * @param offset The offset value of the first item.
	 * @param limit The limit value which determines the page size (at least 100).
	 */
	private ResultPage(int offset, int limit)
	{
		// Limits below 100 are raised to 100, so 20 becomes 100 while the default 500 passes
		// through unchanged.
		this(offset, Math.max(limit, 100), new ArrayList());
	}

	/**
	 * Public constructor to allow the page to be constructed with the offset, the limit and the items.
	 * 
	 * @param offset The offset value of the first item.
	 * @param limit The limit value which determines the page size.
	 * @param items The items belong to the page.
	 */
	public ResultPage(int offset, int limit, Collection items)
	{
		this.offset = offset;
		this.limit = limit;
		// Items are copied into a new list, so later changes to the caller's collection do not
		// affect the page.
		this.items = new ArrayList();
		this.items.addAll(items);
		hasMore = false;
		// Example: limit 100 with 101 items sets hasMore to true and removes the last item,
		// leaving 100; exactly 100 items leaves hasMore false.
		if (this.items.size() > limit)
		{
			hasMore = true;
			while (this.items.size() > limit)
			{
				this.items.remove(this.items.size() - 1);
			}
		}
	}
	
	/**
	 * Public constructor which marker is used as result offset indicator.
	 * 
	 * @param prefix the prefix used to filter the items.
	 * @param items The items belong to the page.
	 * @param marker the offset used as the starting offset of the next query.
	 */
	@SuppressWarnings("unchecked")
	public ResultPage(String prefix, Collection items, String marker)
	{
		// prefix is not stored, and offset and limit stay 0, so getEndOffset returns 0 for
		// marker-based pages.
		this.marker = marker;
		this.items = new ArrayList();
		this.items.addAll(items);
		hasMore = (marker != null);
	}

	/**
	 * Returns the items.
	 * 
	 * @return The items.
	 */
	public final List getItems()
	{
		return items;
	}

	/**
	 * Returns a flag to indicate whether has more items.
	 * 
	 * @return <code>true</code> if there are more items, otherwise <code>false</code>.
	 */
	public final boolean hasMore()
	{
		return hasMore;
	}
	
	/**
	 * Returns the end offset of the next page.
	 * 
	 * @return The end offset of the next page.
	 */
	public final int getEndOffset()
	{
		// Example: offset 1 and limit 500 give 501.
		return offset + limit;
	}
	
	/**
	 * Returns the marker value.
	 * 
	 * @return The marker value.
	 */
	public final String getMarker()
	{
		return marker;
	}

	private static final int DEFAULT_OFFSET = 1;

	private static final int DEFAULT_LIMIT = 500;
}

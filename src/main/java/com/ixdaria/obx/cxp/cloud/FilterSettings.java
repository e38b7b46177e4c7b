/*
 * FilterSettings holds an enabled flag and a list of Filter objects, and maps them to and from a
 * Key configuration tree. preWrite writes "enable" and adds each filter as a sub-key; postRead
 * reads the flag back and rebuilds the list from Filter sub-keys, keeping one entry per filter ID.
 * copyTo copies the settings into another instance, reusing that instance's Filter objects where
 * IDs match.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.KeyNotFoundException;
import com.alrero.backupcmd.BackupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class FilterSettings extends Key
{
	private boolean enabled;
	private ArrayList filters;

	public FilterSettings()
	{
		this(false, new ArrayList());
	}

	public FilterSettings(boolean enabled, ArrayList filters)
	{
		super("com.ixdaria.obx.cxp.cloud.FilterSettings");
		this.setAllowMultiple(false);

		this.enabled = enabled;
		this.filters = filters;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Linear search for the first filter whose ID equals filterId; a null ID never matches, so it
	 * gives -1.
	 */
	private static int indexOfFilter(ArrayList filterList, String filterId)
	{
		if ( (filterList == null) || filterList.isEmpty() || (filterId == null))
			return -1;
		for (int i = 0; i < filterList.size(); i++)
		{
			if (filterId.equals( ((Filter) filterList.get(i)).getFilterId()))
			{
				return i;
			}
		}
		return -1;
	}

	private static void putFilter(ArrayList filterList, Filter filter)
	{
		if ( (filterList == null) || (filter == null)) return;

		int index = indexOfFilter(filterList, filter.getFilterId());
		// A filter with a known ID replaces the old one at the same index, so order is kept:
		// [A(id1), B(id2)] plus C(id1) gives [C, B].
		if (index != -1)
		{
			filterList.remove(index);
			filterList.add(index, filter);
		}
		else
			filterList.add(filter);
	}

	public final ArrayList getFilters()
	{
		return filters;
	}

	protected void preWrite()
	{
		this.clear();

		this.updateValue("enable", enabled);

		if (this.filters != null)
		{
			for (Iterator it = this.filters.iterator(); it.hasNext();)
			{
				Filter item = (Filter) it.next();
				this.addSubKey(item);
			}
		}
	}

	protected void postRead()
		throws ConfigException
	{
		this.enabled = this.getBooleanValue("enable");

		// Clearing in place means a list obtained earlier from getFilters also shows the reloaded
		// filters.
		if (this.filters != null)
		{
			this.filters.clear();
		}
		else
		{
			this.filters = new ArrayList();
		}

		Collection subKeys = null;
		try
		{
			subKeys = this.getSubKeys("com.ixdaria.obx.cxp.cloud.Filter");
		}
		catch (KeyNotFoundException ex)
		{
			// With no Filter sub-keys the list stays empty, but the flag read above is kept.
			return;
		}

		if (subKeys != null)
		{
			for (Iterator it = subKeys.iterator(); it.hasNext();)
			{
				Key key = (Key) it.next();
				if (key instanceof Filter)
				{
					Filter filter = (Filter) key;
					Filter copiedFilter = filter.copy();
					if (this.filters == null)
						this.filters = new ArrayList();

					// Later sub-keys with an ID already seen overwrite earlier ones.
					FilterSettings.putFilter(this.filters, copiedFilter);
				}
			}
		}
	}

	public boolean equals(Object oTmp)
	{
		if ( (oTmp == null) || !(oTmp instanceof FilterSettings))
			return false;

		FilterSettings oFi = (FilterSettings) oTmp;

		if (this.enabled != oFi.enabled)
			return false;

		if (!BackupUtil.equalLists(this.filters, oFi.filters))
			return false;

		return true;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Filter Settings: ").append("Enabled = ").append(enabled).append(", ").append("Filter List = [").append(BackupUtil.listToString(this.filters)).append("]");

		return sb.toString();
	}

	/**
	 * Returns a copy of these settings.
	 */
	public final FilterSettings copy()
	{
		return this.copyTo(new FilterSettings());
	}

	public final FilterSettings copyTo(FilterSettings cfs)
	{
		// A null target falls back to a fresh copy.
		if (cfs == null)
			return this.copy();

		cfs.setAllowMultiple(this.isAllowMultiple());

		cfs.enabled = this.enabled;

		// copy filter list, reusing target filters with the same ID
		ArrayList sfilters = this.filters;
		ArrayList cfilters = cfs.filters;

		ArrayList tmp_filters = null;
		// A null source list leaves the target with a null list.
		if (sfilters == null)
			tmp_filters = null;
		else
		{
			tmp_filters = cfilters;
			if (tmp_filters == null)
				tmp_filters = new ArrayList(sfilters.size());

			ArrayList fullFilterList = new ArrayList(sfilters.size());

			Filter tmp_filter;
			for (Iterator it = sfilters.iterator(); it.hasNext();)
			{
				Filter copy_filter = null;
				Filter ori_filter = (Filter) it.next();
				// A target filter with the same ID is taken out and overwritten, so its object is
				// reused; target filters with no matching source ID are dropped.
				int index = FilterSettings.indexOfFilter(tmp_filters, ori_filter.getFilterId());
				if (index == -1)
					copy_filter = ori_filter.copy();
				else
				{
					tmp_filter = (Filter) tmp_filters.remove(index);
					copy_filter = ori_filter.copyTo(tmp_filter);
				}

				fullFilterList.add(copy_filter);
			}

			// tmp_filters may be the target's own list, so it is refilled here; source [id1, id2]
			// and target [id2, id3] give [new id1, reused id2].
			tmp_filters.clear();

			tmp_filters.addAll(fullFilterList);

		}
		cfs.filters = tmp_filters;

		return cfs;
	}

	public Object clone()
	{
		return this.copy();
	}
}

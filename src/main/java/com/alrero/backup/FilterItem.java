/*
 * Shows a filter as a list row with a fixed 32px icon; the description is the filter's top
 * directory, read live from the filter.
 */
package com.alrero.backup;

import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obx.cxp.cloud.Filter;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class FilterItem extends ListItem
{
	private static final Icon item_filterIcon = new ImageIcon(FilterItem.class.getResource("/images/item_filter_32.png"));
	
	public FilterItem(Filter filter)
	{
		super(filter.getName(), filter.getTopDir(), filter);
		this.setIcon(item_filterIcon);
	}
	
	public final Filter getFilter()
	{
		return (Filter)object;
	}
	
	public final String getName()
	{
		Filter filter = (Filter)object;
		return filter.getName();
	}
	
	public final String getDescription()
	{
		// With no filter attached the description starts as "", so it falls through to the
		// all-drives message, just as an empty top directory does.
		String description = (Filter)this.object == null ? "" : ((Filter)this.object).getTopDir();
		if ("".equals(description))
			description = UiMessages.bundle.getMessage("ALL_HARD_DISK_DRIVES");
		return description;
	}
}

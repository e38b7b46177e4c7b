/*
 * Shows a bandwidth control as a list row with a fixed 32px icon, an empty description and the
 * control held as the row's object.
 */
package com.alrero.backup;

import com.ixdaria.obx.cxp.cloud.BandwidthControl;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BandwidthControlItem extends ListItem
{
	private static final Icon item_bandwidthControlIcon = new ImageIcon(BandwidthControlItem.class.getResource("/images/item_bandwidthControl_32.png"));
	
	public BandwidthControlItem(BandwidthControl bwc)
	{
		super(bwc.getName(), "", bwc);
		this.setIcon(item_bandwidthControlIcon);
	}
	
	public final BandwidthControl getBandwidthControl()
	{
		return (BandwidthControl)object;
	}
	
	public final String getName()
	{
		// The name is read from the wrapped control on each call, so a renamed control shows its
		// new name without rebuilding the row.
		BandwidthControl bwc = (BandwidthControl)object;
		return bwc.getName();
	}
}

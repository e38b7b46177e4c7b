/*
 * Wraps a shop offer as a sortable list row. The constructor records the offer's starting base so
 * later edits through `setBase` can be detected. It also decodes the offer's Base64 icon text into
 * the row icon. The amounts read through the offer, and the total is base plus a bonus parsed from
 * text.
 */
package com.alrero.backup;

import com.ixdaria.afc.shop.bean.ResponseOffer;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.util.Base64Util;

import java.util.ArrayList;

import javax.swing.ImageIcon;

public final class OfferItem extends ListItem implements Comparable
{
	private int initialBase = 0;
	
	public OfferItem(ResponseOffer offer)
	{
		super(offer.getName(), "", "", offer);
		
		ArrayList storageList = new ArrayList();
		
		// Remember the starting base value to detect changes
		initialBase = offer.getBase();
		
		// Add the storages to the list
		String storage = offer.getStorages();
		storageList = splitList(storage);
		
		// Get the icon for the offer
		String strIcon = offer.getIcon();
		// An empty icon string leaves the row without an icon. Decoding or image failures are
		// swallowed, so the row is still built, just without an icon.
		if (!"".equals(strIcon))
		{
			try
			{
				byte[] imageInByte = Base64Util.decode(strIcon);
				ImageIcon icon = new ImageIcon(imageInByte);
				this.setIcon(icon);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Splits on "#" and drops empty pieces; for example, "a##b#" gives [a, b], and "" gives an
	 * empty list.
	 */
	private static ArrayList<String> splitList(String str)
	{
		ArrayList<String> items = new ArrayList<String>();
		
		if (!"".equals(str))
		{
			String[] itemList = StringUtil.split(str, "#");
			for (int i = 0; i < itemList.length; i++)
			{
				if(!"".equals(itemList[i]))
				{
					items.add(itemList[i]);
				}
			}
		}
		return items;
	}
	
	public final ResponseOffer getOffer()
	{
		return  (ResponseOffer)this.object;
	}
	
	public final String getTitle()
	{
		return  ((ResponseOffer)this.object).getTitle();
	}
	
	public final String getBonusText()
	{
		return ((ResponseOffer)this.object).getBonusText();
	}
	
	public final int getBase()
	{
		return ((ResponseOffer)this.object).getBase();
	}

	public final void setBase(int base)
	{
		((ResponseOffer)this.object).setBase(base);
	}
	
	public final int getBonus()
	{
		// The bonus is held as text; null or non-numeric text leaves the value at 0.
		int value = 0;
		try 
		{
			value = Integer.parseInt(((ResponseOffer)this.object).getBonus());
		}	catch (Exception e) {};
		return value;
	}

	public final int getTotal()
	{
		// For example, base 100 with bonus "20" gives 120, and base 100 with bonus "x" gives 100.
		return getBase() + getBonus();
	}

	// Whether the base differs from its initial value
	public final boolean hasChanged()
	{
		// Setting the base back to its starting value makes this false again, since only the
		// current value is compared.
		return initialBase != getBase();
	}
	
	// Sorts the offers by name
	public final int compareTo(Object obj)
	{
		// Any object that is not an `OfferItem` compares as greater, so `this` sorts before it.
		// Offers themselves are ordered by case-sensitive string comparison of their stored names.
		if (!(obj instanceof OfferItem))
		{
			return -1;
		}
		return this.getName().compareTo(((OfferItem)obj).getName());
	}	
}

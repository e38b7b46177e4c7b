/*
 * List item that sets its icon from its type, with both images loaded once when the class loads.
 */
package com.ixdaria.alrero;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TypeIconItem extends LibraryListItem
{
	protected static final Icon FILE_TYPE_ICON = new ImageIcon(TypeIconItem.class.getResource("/images/cbkGo_File_icon.png"));

	protected static final Icon OFFICE356_TYPE_ICON = new ImageIcon(TypeIconItem.class.getResource("/images/cbkGo_M365_icon.png"));

	public TypeIconItem(String libName, String libText, String libType)
	{
		super(libName, libText, libType);

		Icon icon_type;
		// Any type but FILE, null included, gets the second icon.
		if ("FILE".equals(libType))
		{
			icon_type = FILE_TYPE_ICON;
		}
		else
		{
			icon_type = OFFICE356_TYPE_ICON;
		}

		icon = icon_type;
	}
}

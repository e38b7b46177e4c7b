/*
 * Adds alternative names for setting the icon and caption. Each prepareFor method only calls
 * reset, which keeps the checked state and just re-applies the enabled state and repaints.
 */
package com.ixdaria.alrero.uicomponent;

import javax.swing.Icon;

/** The icon check box of a data type (shortcut) of the Microsoft 365 source page. */
public class ShortcutCheckBox extends IconCheckBox
{
	public void setShortcutIcon(Icon icon)
	{
		setImage(icon);
	}

	public void setShortcutText(String text)
	{
		setCaption(text);
	}

	public void prepareForOutlook()
	{
		reset();
	}

	public void prepareForOneDrive()
	{
		reset();
	}

	public void prepareForPersonalSite()
	{
		reset();
	}

	public void prepareForTeamsChat()
	{
		reset();
	}

	public void prepareForGroupMail()
	{
		reset();
	}

	public void prepareForGroupSite()
	{
		reset();
	}

	public void prepareForTeamsChannel()
	{
		reset();
	}
}

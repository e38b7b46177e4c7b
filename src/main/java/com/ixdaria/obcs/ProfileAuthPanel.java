/*
 * Profile panel whose only change from its parent is pointing help at the authentication page.
 */
package com.ixdaria.obcs;

import com.ixdaria.alrero.ui.AppFrame;

import java.awt.Color;

public class ProfileAuthPanel
	extends ProfilePanel
{
	public ProfileAuthPanel(AppFrame paramFrame, Color paramBackground, PanelOptions paramOptions)
	{
		super(paramFrame, paramBackground, paramOptions);
	}
	
	@Override
	public String getHelpPageName()
	{
		return "Profile_Authentication.html";
	}
}

/*
 * A BannerPanel for the main window, built with the given size.
 */
package com.ixdaria.obcs;

/** The main window's banner, below its sections. */
public class MainBannerPanel extends BannerPanel
{
	public MainBannerPanel(MainWindow window, int width, int height)
	{
		super(window, width, height);
	}
}

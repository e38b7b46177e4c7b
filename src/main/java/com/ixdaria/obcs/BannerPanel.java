/*
 * A JAdPanel that adds nothing; the container and size go straight to its constructor.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.ad.JAdPanel;

import java.awt.Container;

/** The banner of a window: the rotating advertisement panel of the given size. */
public class BannerPanel extends JAdPanel
{
	public BannerPanel(Container container, int width, int height)
	{
		super(container, width, height);
	}
}

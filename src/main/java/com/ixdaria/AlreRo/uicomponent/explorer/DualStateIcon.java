/*
 * An ImageIcon built through ImageIcon's URL constructor from the closed-folder image.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A folder icon made with the art of the folder opened; the tree's renderer gives a node one
 * icon, so the closed art is the one shown.
 */
public class DualStateIcon extends ImageIcon
{
	public DualStateIcon(URL closedImage, Icon openedIcon)
	{
		super(closedImage);
	}
}

/*
 * Path-based icon helpers over FileIcons, including a decorated icon that paints a small link
 * badge over a file's icon.
 */
package com.ixdaria.afc.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Icons of the files of a backup, by their path.
 */
public final class IconFactory
{
	private IconFactory()
	{
	}

	/** The icon of the file at this path here (the look and feel's when it is not here). */
	public static Icon getFileIcon(String path)
	{
		return FileIcons.getFileIcon(new File(path));
	}

	/** The look and feel's file icon, whatever the path. */
	public static Icon getDefaultIcon(String path)
	{
		return UIManager.getIcon("FileView.fileIcon");
	}

	/** The file's icon with a link arrow on its lower left corner. */
	public static Icon getLinkIcon(String path)
	{
		// Resolved once, when the icon is created; later changes to the file do not change this
		// icon.
		final Icon base = getFileIcon(path);
		return new Icon()
		{
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				if (base != null)
				{
					base.paintIcon(c, g, x, y);
				}
				// The badge is a 6-pixel square at the bottom left, filled white, outlined black
				// and crossed by a diagonal arrow: for a 16-pixel icon at y = 0 it covers rows 10
				// to 15.
				int by = y + getIconHeight() - 6;
				g.setColor(Color.WHITE);
				g.fillRect(x, by, 6, 6);
				g.setColor(Color.BLACK);
				g.drawRect(x, by, 5, 5);
				g.drawLine(x + 1, by + 4, x + 4, by + 1);
				g.drawLine(x + 2, by + 1, x + 4, by + 1);
				g.drawLine(x + 4, by + 1, x + 4, by + 3);
			}

			public int getIconWidth()
			{
				// Without a base icon the badge still paints inside a 16 by 16 box.
				return base == null ? 16 : base.getIconWidth();
			}

			public int getIconHeight()
			{
				return base == null ? 16 : base.getIconHeight();
			}
		};
	}
}

/*
 * An abstract explorer base for file trees, carrying a cell renderer class whose static helper
 * formats the text of links.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.FrameHost;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * An explorer of files.
 */
public abstract class JFileTreeExplorer extends JTreeExplorer
{
	protected JFileTreeExplorer(FrameHost host)
	{
		super(host);
	}

	public static class FileExplorerTreeCellRenderer extends DefaultTreeCellRenderer
	{
		/** A link's text: its name and the path it points at ("name -> target"); the name alone without a target. */
		public static String formatLinkText(String name, String targetPath)
		{
			// A target that is null or only blanks leaves the name alone: ("a", " ") gives "a",
			// while ("a", "/b") gives "a -> /b".
			if (targetPath == null || targetPath.trim().length() == 0)
			{
				return name;
			}
			return name + " -> " + targetPath;
		}
	}
}

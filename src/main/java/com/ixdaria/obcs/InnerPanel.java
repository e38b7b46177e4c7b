/*
 * A non-opaque scrollable panel, so the pane's background shows through.
 */
package com.ixdaria.obcs;

/** The content of a settings page in its scroll pane: follows the viewport's width. */
public class InnerPanel extends ScrollablePanel
{
	public InnerPanel()
	{
		setOpaque(false);
	}
}

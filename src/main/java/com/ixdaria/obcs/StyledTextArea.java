/*
 * A non-editable, non-opaque text area for showing text on the screen's background.
 */
package com.ixdaria.obcs;

import javax.swing.JTextArea;

/** A read-only text area in the screens' style. */
public class StyledTextArea extends JTextArea
{
	public StyledTextArea()
	{
		setEditable(false);
		setOpaque(false);
	}
}

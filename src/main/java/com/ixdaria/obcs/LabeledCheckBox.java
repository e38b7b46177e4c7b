/*
 * A check box made non-opaque so its container's background shows through.
 */
package com.ixdaria.obcs;

import javax.swing.JCheckBox;

/** A check box with its text. */
public class LabeledCheckBox extends JCheckBox
{
	public LabeledCheckBox()
	{
		setOpaque(false);
	}
}

/*
 * A radio button made non-opaque so its container's background shows through.
 */
package com.ixdaria.obcs;

import javax.swing.JRadioButton;

/** A radio button of the screens. */
public class RadioButton extends JRadioButton
{
	public RadioButton()
	{
		setOpaque(false);
	}
}

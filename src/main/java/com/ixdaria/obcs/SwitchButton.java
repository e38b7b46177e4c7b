/*
 * A non-opaque check box whose checked state is the switch state; setAccentColor sets the
 * foreground and ignores null.
 */
package com.ixdaria.obcs;

import java.awt.Color;

import javax.swing.JCheckBox;

/**
 * An on/off switch: checked is on; the accent colour marks it.
 */
public class SwitchButton extends JCheckBox
{
	public SwitchButton()
	{
		setOpaque(false);
	}

	public void setChecked(boolean checked)
	{
		setSelected(checked);
	}

	public boolean isChecked()
	{
		return isSelected();
	}

	public void setAccentColor(Color color)
	{
		if (color != null)
		{
			setForeground(color);
		}
	}
}

/*
 * Keeps the on state in a field and redraws text and colour through refresh after every change.
 * Clicks made while enabled call onMouseClick, which flips the state and can be overridden.
 */
package com.ixdaria.obcs;

import com.ixdaria.alrero.ui.UiMessages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * An on/off switch that a click turns over (onMouseClick, while enabled); setOn sets it without a
 * click. Its text ("ON"/"OFF") is set again by refresh, in the switch's colour when on.
 */
public class ToggleSwitch extends JLabel
{
	private boolean on = false;
	private Color color = new Color(0, 122, 204);

	public ToggleSwitch()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (isEnabled())
				{
					onMouseClick(e);
				}
			}
		});
		// Called here so the label shows its OFF text before the first change.
		refresh();
	}

	public void onMouseClick(MouseEvent e)
	{
		setOn(!on);
	}

	public boolean isOn()
	{
		return on;
	}

	public void setOn(boolean on)
	{
		this.on = on;
		refresh();
	}

	public void setColor(Color color)
	{
		if (color != null)
		{
			this.color = color;
		}
		// A null colour keeps the current one but still refreshes; while off, the text is gray
		// whatever the colour.
		refresh();
	}

	public void refresh()
	{
		setText(UiMessages.bundle.getMessage(on ? "ON" : "OFF"));
		setForeground(on ? color : Color.GRAY);
	}
}

/*
 * Lays out a check box and then an icon label, flush left with no gaps, in a transparent panel.
 * The hook runs on every state change, including changes made through setToggleSelected, and does
 * nothing here.
 */
package com.ixdaria.alrero.uicomponent;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The switch of a section of a source page (icon, text and a check box): each change calls
 * onToggleStateChanged.
 */
public class ShortcutGroupToggle extends JPanel
{
	protected final JCheckBox toggle = new JCheckBox();
	protected final JLabel iconLabel = new JLabel();

	public ShortcutGroupToggle()
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);
		toggle.setOpaque(false);
		add(toggle);
		add(iconLabel);
		// The method reference dispatches to a subclass override of the hook.
		toggle.addItemListener(this::onToggleStateChanged);
	}

	public void onToggleStateChanged(ItemEvent evt)
	{
	}

	public void setToggleGap(int gap)
	{
		// The gap is an empty left border on the icon; for example, 8 puts 8 pixels between the
		// box and the icon.
		iconLabel.setBorder(BorderFactory.createEmptyBorder(0, gap, 0, 0));
	}

	public void setToggleIcon(Icon icon)
	{
		iconLabel.setIcon(icon);
	}

	public void setToggleText(String text)
	{
		toggle.setText(text);
	}

	public void setToggleSelected(boolean selected)
	{
		toggle.setSelected(selected);
	}

	public boolean isToggleSelected()
	{
		return toggle.isSelected();
	}
}

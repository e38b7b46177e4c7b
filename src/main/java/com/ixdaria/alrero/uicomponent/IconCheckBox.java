/*
 * Puts a JCheckBox and an icon label in a transparent panel, with the box on the left and the icon
 * 4 pixels to its right. The caption, the checked state and the enabled state all live in the
 * inner check box, and the panel's methods forward to it. Every state change of the box reaches
 * the onItemStateChanged hook, which subclasses override, whether the user clicked it or
 * setChecked changed it.
 */
package com.ixdaria.alrero.uicomponent;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A check box shown with an icon and a caption (a data type of a source page). Each change of its
 * state calls onItemStateChanged.
 */
public class IconCheckBox extends JPanel
{
	protected final JCheckBox checkBox = new JCheckBox();
	protected final JLabel iconLabel = new JLabel();

	public IconCheckBox()
	{
		super(new BorderLayout(4, 0));
		setOpaque(false);
		checkBox.setOpaque(false);
		add(checkBox, BorderLayout.WEST);
		add(iconLabel, BorderLayout.CENTER);
		// The method reference dispatches to a subclass override, so subclasses need no listener
		// of their own.
		checkBox.addItemListener(this::onItemStateChanged);
	}

	public void onItemStateChanged(ItemEvent evt)
	{
	}

	public void setImage(Icon icon)
	{
		iconLabel.setIcon(icon);
	}

	public void setCaption(String text)
	{
		checkBox.setText(text);
	}

	public String getCaption()
	{
		return checkBox.getText();
	}

	public void setChecked(boolean checked)
	{
		checkBox.setSelected(checked);
	}

	public boolean isChecked()
	{
		return checkBox.isSelected();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// JPanel does not pass its enabled state on to its children, so the check box is disabled
		// here as well.
		super.setEnabled(enabled);
		checkBox.setEnabled(enabled);
	}

	/** Shows the box as its state and enabled state now are, before a page loads its choices. */
	public void reset()
	{
		// Copies the panel's enabled state onto the box; the checked state and caption are left as
		// they are.
		checkBox.setEnabled(isEnabled());
		repaint();
	}

	public void clear()
	{
		reset();
	}

	public void initialize()
	{
		reset();
	}

	public void refresh()
	{
		reset();
	}

	public void restore()
	{
		reset();
	}
}

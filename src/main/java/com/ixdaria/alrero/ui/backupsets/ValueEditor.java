/*
 * Shows one Reset button, coloured with the theme colour when one is given, whose clicks call
 * onReset. onReset is empty here, so a subclass must override it for Reset to do anything.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obcs.Editable;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The controls under a set's policy values: Reset gives the set the policy's values again
 * (onReset). Locked (not editable) while the policy's values override the set's.
 */
public class ValueEditor extends JPanel implements Editable
{
	private final JButton resetButton = new JButton(UiMessages.bundle.getMessage("RESET"));
	/**
	 * Kept apart from the enabled state, so the lock survives enabling and disabling the panel.
	 */
	private boolean editable = true;

	public ValueEditor(AppFrame frame, Color themeColor, BackupSet backupSet)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 5));
		setOpaque(false);
		if (themeColor != null)
		{
			resetButton.setForeground(themeColor);
		}
		resetButton.addActionListener(e -> onReset());
		add(resetButton);
	}

	/** The user asks for the policy's values. */
	public void onReset()
	{
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The button is enabled only when the panel is both enabled and editable; each setter
		// checks the other flag, so the order of the two calls does not matter.
		resetButton.setEnabled(enabled && editable);
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
		resetButton.setEnabled(editable && isEnabled());
	}
}

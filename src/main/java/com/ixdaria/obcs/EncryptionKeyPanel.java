/*
 * Builds a one-column panel of two labelled password fields, fills both from a profile's password,
 * checks them and writes the key back. A caller sets the profile first, calls validateInput, and
 * only after it passes calls applySettings. applySettings does no checking of its own, so skipping
 * validateInput can store a blank or mismatched key.
 */
package com.ixdaria.obcs;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obc.core.profile.UserProfile;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * The input of a profile's encryption key (its password): the key and its confirmation.
 * validateInput refuses a blank key or a confirmation that differs; applySettings gives the key
 * to the profile.
 */
public class EncryptionKeyPanel
{
	/**
	 * Any number of rows, one column, 5 pixels of vertical gap.
	 */
	private final JPanel contentPanel = new JPanel(new GridLayout(0, 1, 0, 5));
	private final JPasswordField keyField = new JPasswordField(30);
	private final JPasswordField confirmField = new JPasswordField(30);
	private UserProfile profile;

	public EncryptionKeyPanel(AppFrame frame, Color themeColor)
	{
		contentPanel.setOpaque(false);
		contentPanel.add(new JLabel(UiMessages.bundle.getMessage("ENCRYPTION_KEY")));
		contentPanel.add(keyField);
		contentPanel.add(new JLabel(UiMessages.bundle.getMessage("RE_ENTER_ENCRYPTION_KEY")));
		contentPanel.add(confirmField);
	}

	public void setUserProfile(UserProfile profile)
	{
		this.profile = profile;
		// A null profile or password shows empty fields, which validateInput then refuses.
		String password = profile == null || profile.getPassword() == null ? "" : profile.getPassword();
		keyField.setText(password);
		confirmField.setText(password);
	}

	public JPanel getContentPanel()
	{
		return contentPanel;
	}

	public void validateInput() throws Exception
	{
		char[] key = keyField.getPassword();
		if (key.length == 0)
		{
			throw new Exception(UiMessages.bundle.getMessage("ENCRYPTION_KEY_EMPTY"));
		}
		// getPassword returns new char arrays, compared here character by character.
		if (!Arrays.equals(key, confirmField.getPassword()))
		{
			throw new Exception(UiMessages.bundle.getMessage("ENCRYPTION_KEY_NOT_MATCH"));
		}
	}

	public void applySettings()
	{
		// With no profile set, the key stays only in the fields.
		if (profile != null)
		{
			profile.setPassword(new String(keyField.getPassword()));
		}
	}
}

/*
 * Lays out a title and a switch above a holder into which a subclass puts its key input. Setting a
 * profile turns the switch on when the profile's password is non-empty, then calls loadSettings.
 * Each later change of the switch calls loadSettings and then updateState. initialize must run
 * once before the page is shown, as the texts, the listener and the layout are set there rather
 * than in the constructor.
 */
package com.ixdaria.obcs;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.SectionLabel;
import com.ixdaria.obc.core.profile.UserProfile;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The encryption page of a profile: a switch that turns the encryption (the profile's password)
 * on, and below it the component that takes the key. A subclass loads the profile's values into
 * it (loadSettings, run when a profile is set and when the switch changes) and applies them.
 */
public abstract class EncryptionPanel extends JPanel
{
	protected final AppFrame frame;
	protected final Color themeColor;
	protected UserProfile profile;
	/**
	 * Starts true and is only stored here, for subclasses to read.
	 */
	protected boolean editMode = true;

	private final SectionLabel titleLabel = new SectionLabel();
	private final SwitchButton encryptionSwitch = new SwitchButton();
	private final JPanel componentHolder = new JPanel(new BorderLayout());

	public EncryptionPanel(AppFrame frame, Color themeColor)
	{
		super(new BorderLayout());
		this.frame = frame;
		this.themeColor = themeColor;
	}

	public void initialize()
	{
		titleLabel.setText(UiMessages.bundle.getMessage("ENCRYPTION"));
		titleLabel.setAccentColor(themeColor);
		encryptionSwitch.setText(UiMessages.bundle.getMessage("ENCRYPT_BACKUP_DATA"));
		// The order matters: loadSettings runs before updateState, so updateState sees the values
		// loaded for the new switch state.
		encryptionSwitch.addItemListener(e -> {
			loadSettings();
			updateState();
		});
		componentHolder.setOpaque(false);
		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		top.add(titleLabel, BorderLayout.NORTH);
		top.add(encryptionSwitch, BorderLayout.CENTER);
		add(top, BorderLayout.NORTH);
		add(componentHolder, BorderLayout.CENTER);
	}

	/** A page for a new profile (false) or one already in use (true). */
	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}

	/** Shows the profile: encryption is on when it keeps a password. */
	public void setUserProfile(UserProfile profile)
	{
		this.profile = profile;
		// A null profile is stored but leaves the switch and the holder as they were.
		if (profile != null)
		{
			String password = profile.getPassword();
			// An empty password counts as encryption off, the same as null.
			encryptionSwitch.setChecked(password != null && !password.isEmpty());
			loadSettings();
		}
	}

	public boolean isEncryptionEnabled()
	{
		return encryptionSwitch.isChecked();
	}

	public void setEncryptionEnabled(boolean enabled)
	{
		encryptionSwitch.setChecked(enabled);
	}

	/**
	 * The holder keeps at most one component; revalidate and repaint make the swap visible at
	 * once.
	 */
	protected void setEncryptionComponent(JComponent component)
	{
		componentHolder.removeAll();
		componentHolder.add(component, BorderLayout.CENTER);
		componentHolder.revalidate();
		componentHolder.repaint();
	}

	/**
	 * Leaves the holder empty until setEncryptionComponent is called again.
	 */
	protected void resetEncryption()
	{
		componentHolder.removeAll();
		componentHolder.revalidate();
		componentHolder.repaint();
	}

	public abstract void loadSettings();

	/** Applies the page's values; false when the page cannot be left yet. */
	public abstract boolean applySettings() throws Exception;

	/** The switch changed. */
	protected abstract void updateState();
}

/*
 * Collects the username and password of the account used for an Exchange Online set. initialize
 * builds the fields. When the set already has Exchange Online settings, it fills the fields from
 * them and keeps them as the applied settings. getApplicationSettings builds new settings from the
 * fields on each call, carrying over the applied version. applySettings makes that result the
 * applied settings. Subclasses define onBusy and onIdle.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The Exchange page of the quick start: the Office 365 account that signs in to the tenant.
 * getApplicationSettings gives the settings as entered; applySettings keeps them as the page's
 * values. onBusy/onIdle tell the owner while the page works.
 */
public abstract class ExchangeSettingsPanel extends JPanel {
	protected final AppFrame frame;
	protected final Color themeColor;
	protected final BackupSet backupSet;
	private final JTextField usernameField = new JTextField(30);
	private final JPasswordField passwordField = new JPasswordField(30);
	private Office365ExchangeOnlineSettings applied;

	public ExchangeSettingsPanel(AppFrame frame, Color themeColor, BackupSet backupSet) {
		this.frame = frame;
		this.themeColor = themeColor;
		this.backupSet = backupSet;
	}

	public void initialize() {
		setOpaque(false);
		setLayout(new GridLayout(0, 1, 0, 5));
		add(new JLabel(UiMessages.bundle.getMessage("USERNAME")));
		add(usernameField);
		add(new JLabel(UiMessages.bundle.getMessage("PASSWORD")));
		add(passwordField);
		// A set with any other settings type leaves the fields blank and applied null.
		if (backupSet != null && backupSet.getApplicationSettings() instanceof Office365ExchangeOnlineSettings) {
			applied = (Office365ExchangeOnlineSettings) backupSet.getApplicationSettings();
			usernameField.setText(applied.getUsername());
			passwordField.setText(applied.getPassword());
		}
	}

	public AbstractApplicationSettings getApplicationSettings() {
		// Without applied settings the version is the empty string. The username is trimmed, but
		// the password is taken exactly as typed.
		return new Office365ExchangeOnlineSettings(applied == null ? "" : applied.getVersion(), usernameField.getText().trim(),
			new String(passwordField.getPassword()));
	}

	public void applySettings() {
		// The cast holds because getApplicationSettings here always builds Exchange Online
		// settings.
		applied = (Office365ExchangeOnlineSettings) getApplicationSettings();
	}

	protected abstract void onBusy();

	protected abstract void onIdle();
}

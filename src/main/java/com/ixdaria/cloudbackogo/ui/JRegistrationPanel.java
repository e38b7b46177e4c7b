/*
 * A sign-in form with account and password fields and a city chooser, plus a static map of
 * reserved servers by ID. That map is loaded once from a settings file whose path comes from a
 * system property. The constructor prefills the account from the current profile and wires one key
 * listener to both text fields. A subclass overrides onSubmit and onFieldsChanged to react.
 * setupLayout must run before anything is shown, and setTextColor only affects labels that a later
 * setupLayout builds.
 */
package com.ixdaria.cloudbackogo.ui;

import com.alrero.backupcmd.ReservedServerSettings;
import com.alrero.backupcmd.Settings;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProfileManager;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obc.core.profile.UserProfile;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The CBK Go sign-in form: the account ID, its password and the city of the computer. The
 * account's backup server is reached through the redirector of a region (regionServers, by
 * region ID): the reserved-server keys (com.ixdaria.obx.cxp.RdrObc) of the settings document that
 * the setting com.ixdaria.cloudbackogo.ui.JRegistrationPanel.regionServers names.
 */
public class JRegistrationPanel extends JPanel
{
	/**
	 * Name of the system property that holds the path of the settings file.
	 */
	public static final String REGION_SERVERS_SETTING = "com.ixdaria.cloudbackogo.ui.JRegistrationPanel.regionServers";

	/**
	 * Loaded when the class initializes, so setting the property afterwards has no effect; a
	 * missing property gives an empty map.
	 */
	public static final Map<String, ReservedServerSettings> regionServers = loadRegionServers(System.getProperty(REGION_SERVERS_SETTING));

	protected final AppFrame frame;
	protected final JTextField accountField = new JTextField(24);
	protected final JPasswordField passwordField = new JPasswordField(24);
	protected final JCityComboBoxPanel cityPanel = new JCityComboBoxPanel();
	/**
	 * Read by row when the labels are built, so it must be set before setupLayout.
	 */
	private Color textColor = Color.DARK_GRAY;

	public JRegistrationPanel(AppFrame frame)
	{
		super(new GridBagLayout());
		this.frame = frame;
		setOpaque(false);
		UserProfile profile = ProfileManager.getUserProfile();
		// Prefills only when a profile with a login name exists; otherwise the field stays empty.
		if (profile != null && profile.getLoginName() != null)
		{
			accountField.setText(profile.getLoginName());
		}
		KeyListener changes = new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				// Enter on an incomplete form falls through to onFieldsChanged instead of
				// submitting.
				if (e.getKeyCode() == KeyEvent.VK_ENTER && isInputValid())
				{
					onSubmit();
				}
				else
				{
					onFieldsChanged();
				}
			}
		};
		// This runs inside the constructor, so a subclass override of addFieldKeyListener runs
		// before the subclass's own fields are initialized.
		addFieldKeyListener(changes);
	}

	static Map<String, ReservedServerSettings> loadRegionServers(String file)
	{
		Map<String, ReservedServerSettings> servers = new LinkedHashMap<String, ReservedServerSettings>();
		// With no file configured, an empty map is returned without touching the disk.
		if (file == null || file.isEmpty())
		{
			return servers;
		}
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new FileInputStream(file))
		{
			Settings settings = new Settings();
			settings.read(in);
			// Only keys that are ReservedServerSettings are kept, each under its own ID. A later
			// duplicate ID replaces the earlier value but keeps the first position.
			for (Object k : settings.getKeys())
			{
				if (k instanceof ReservedServerSettings)
				{
					servers.put(((ReservedServerSettings) k).getID(), (ReservedServerSettings) k);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a missing file or a bad document, is only logged; servers read
			// before it stay in the map.
			System.err.println("[JRegistrationPanel] Region servers not read from " + file + ": " + e.getMessage());
		}
		return Collections.unmodifiableMap(servers);
	}

	public void setTextColor(Color color)
	{
		textColor = color;
	}

	public void setupLayout()
	{
		// removeAll runs first, so calling setupLayout again rebuilds the rows instead of adding a
		// second set.
		removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(6, 6, 6, 6);
		c.anchor = GridBagConstraints.WEST;
		row(c, 0, "ACCOUNT_ID", accountField);
		row(c, 1, "PASSWORD", passwordField);
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		// The city panel spans both columns on the third row.
		add(cityPanel, c);
	}

	private void row(GridBagConstraints c, int y, String key, Component field)
	{
		JLabel label = new JLabel(UiMessages.messages.getMessage(key));
		label.setForeground(textColor);
		// c is shared across rows, so gridwidth is set to 1 here whatever an earlier step left in
		// it.
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = y;
		add(label, c);
		c.gridx = 1;
		// Reusing c is fine because GridBagLayout copies the constraints when a component is
		// added.
		add(field, c);
	}

	public void addFieldKeyListener(KeyListener listener)
	{
		accountField.addKeyListener(listener);
		passwordField.addKeyListener(listener);
	}

	public boolean isInputValid()
	{
		// The account must be non-blank after trimming; the password needs only one character, and
		// spaces count.
		return accountField.getText().trim().length() > 0 && passwordField.getPassword().length > 0;
	}

	public String getLoginName()
	{
		return accountField.getText().trim();
	}

	public String getPassword()
	{
		// Each call copies the field's characters into a new String.
		return new String(passwordField.getPassword());
	}

	/** A field changed. */
	protected void onFieldsChanged()
	{
	}

	/** Enter pressed with the form complete. */
	protected void onSubmit()
	{
	}
}

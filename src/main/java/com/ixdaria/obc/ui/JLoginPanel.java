package com.ixdaria.obc.ui;

import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.alrero.AuthenticationException;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProfileManager;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.cloudbackogo.ui.JRegistrationPanel;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.ServerSettings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The sign-in of the desktop client, a wizard of steps in a pop-up over the window: step 1 asks
 * for the backup server (host:port, under the options) and the login; Next signs in at the server
 * and, on success, shows the main screen and the quick start. Editions add steps after
 * initialStep.
 */
public class JLoginPanel extends JPanel
{
	public static final Color SECTION_COLOR = new Color(0, 122, 204);
	public static final Color SECTION_TEXT_COLOR = Color.DARK_GRAY;

	// public: an edition's sign-in pieces are classes of their own in its package
	public final JMainFrame mainFrame;
	public JLoginPanel$JPopupPanel popupPanel;
	/** The form of an edition that signs in with its own fields (CBK Go), in place of this one's. */
	public JRegistrationPanel jRegistrationPanel;
	protected int initialStep = 1;
	public int currentStep = -1;
	protected boolean retryMode;

	protected final JTextField loginNameField = new JTextField(24);
	protected final JPasswordField passwordField = new JPasswordField(24);
	protected final JTextField serverField = new JTextField(24);
	protected final JPanel optionalPanel = new JPanel(new GridBagLayout());
	protected final JPanel linksPanel = new JPanel();
	protected final KeyListener userInfoFieldsKeyListener = new KeyAdapter()
	{
		@Override
		public void keyReleased(KeyEvent e)
		{
			popupPanel.setNextEnabled(isInputValid());
		}
	};

	public JLoginPanel(AppFrame frame)
	{
		this(frame, null);
	}

	/**
	 * @param token a sign-in still to be completed (the profile's login token); the login form is
	 *        shown for it all the same
	 */
	public JLoginPanel(AppFrame frame, String token)
	{
		super(new GridBagLayout());
		this.mainFrame = (JMainFrame)frame;
		setOpaque(false);
		UserProfile profile = ProfileManager.getUserProfile();
		if (profile != null)
		{
			loginNameField.setText(profile.getLoginName());
			ServerSettings server = profile.getServerSettings();
			if (server != null && server.getHost() != null)
			{
				serverField.setText(server.getHost() + ":" + server.getPort());
			}
		}
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(6, 6, 6, 6);
		c.anchor = GridBagConstraints.WEST;
		row(this, c, 0, getLoginIdKey(), loginNameField);
		row(this, c, 1, "PASSWORD", passwordField);
		row(optionalPanel, c, 0, "SERVER", serverField);
		optionalPanel.setOpaque(false);
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		add(optionalPanel, c);
		c.gridy = 3;
		linksPanel.setOpaque(false);
		add(linksPanel, c);
		loginNameField.addKeyListener(userInfoFieldsKeyListener);
		passwordField.addKeyListener(userInfoFieldsKeyListener);
		popupPanel = new JLoginPanel$JPopupPanel(this, frame, this);
		popupPanel.initNavigation();
	}

	private static void row(JPanel panel, GridBagConstraints c, int y, String key, java.awt.Component field)
	{
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = y;
		panel.add(new JLabel(UiMessages.messages.getMessage(key)), c);
		c.gridx = 1;
		panel.add(field, c);
	}

	/** Message key of the login name's label. */
	protected String getLoginIdKey()
	{
		return "LOGIN_NAME";
	}

	protected boolean isInputValid()
	{
		if (jRegistrationPanel != null)
		{
			return jRegistrationPanel.isInputValid();
		}
		return loginNameField.getText().trim().length() > 0;
	}

	/** Opens the sign-in over the window (shown first when hidden). */
	public void showPanel()
	{
		SwingUtilities.invokeLater(() -> {
			if (!mainFrame.isVisible())
			{
				mainFrame.setVisible(true);
			}
			popupPanel.showPopup();
		});
		try
		{
			goToStep(initialStep, true);
		}
		catch (Exception e)
		{
			mainFrame.getMessageHandler().showError(JOptionPane.ERROR_MESSAGE, e.getMessage());
		}
	}

	public void display()
	{
		showPanel();
	}

	public static void showLoginPanel(AppFrame frame, String token)
	{
		new JLoginPanel(frame, token).showPanel();
	}

	/**
	 * Moves to the step; moving on from the last step signs in.
	 *
	 * @param back whether the move goes back (or to the first step), which needs no check
	 */
	public void goToStep(int step, boolean back) throws Exception
	{
		if (!back && step > getLastStep())
		{
			login();
			return;
		}
		setStep(step);
	}

	protected int getLastStep()
	{
		return initialStep;
	}

	protected void setStep(int step)
	{
		currentStep = step;
		if (jRegistrationPanel != null && jRegistrationPanel.getParent() != this)
		{
			removeAll();
			add(jRegistrationPanel);
			revalidate();
		}
		popupPanel.setNextEnabled(isInputValid());
	}

	/** The server of the form (host:port) becomes the profile's server. */
	protected void configureServer()
	{
		UserProfile profile = ProfileManager.getUserProfile();
		String server = serverField.getText().trim();
		if (profile == null || server.isEmpty())
		{
			return;
		}
		int colon = server.lastIndexOf(':');
		String host = colon < 0 ? server : server.substring(0, colon);
		int port = colon < 0 ? 80 : Integer.parseInt(server.substring(colon + 1));
		profile.setServerSettings(new ServerSettings(host, port, port == 443));
	}

	protected void login() throws IOException, AuthenticationException
	{
		configureServer();
		if (jRegistrationPanel != null)
		{
			ProfileManager.login(jRegistrationPanel.getLoginName(), jRegistrationPanel.getPassword());
		}
		else
		{
			ProfileManager.login(loginNameField.getText().trim(), new String(passwordField.getPassword()));
		}
		retryMode = false;
		SwingUtilities.invokeLater(this::onLoginSuccess);
	}

	/** Signed in: the main screen, then the quick start where the profile has no backup set. */
	protected void onLoginSuccess()
	{
		popupPanel.hidePopup();
		mainFrame.showMain();
		// an edition with its own sign-in form (CBK Go) decides on the quick start itself
		if (jRegistrationPanel == null)
		{
			mainFrame.showQuickStart();
		}
	}

	public void setRetryMode(boolean retry)
	{
		retryMode = retry;
	}

	public void setInputEnabled(boolean enabled)
	{
		SwingUtilities.invokeLater(() -> {
			loginNameField.setEnabled(enabled);
			passwordField.setEnabled(enabled);
			serverField.setEnabled(enabled);
			popupPanel.setButtonsEnabled(enabled);
		});
	}

	/** The forgotten-password page of the server, in the browser. */
	public void showForgotPassword()
	{
		UserProfile profile = ProfileManager.getUserProfile();
		if (profile != null && profile.getServerUrl() != null)
		{
			com.ixdaria.alrero.ui.BrowserLauncher.browse(profile.getServerUrl() + "obs/obc/user/forgotPassword");
		}
	}
}

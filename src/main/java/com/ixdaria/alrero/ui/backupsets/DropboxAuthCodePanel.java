/*
 * Shows a prompt above one input field into which the user pastes an authorization code, and hands
 * the panel to a DropboxAuthController that drives the confirm flow. Construction builds the
 * widgets, then creates and attaches the controller, then shows the message, all inside one try
 * block whose failure is only printed. Callers read the trimmed code, validate it, and use
 * getConfirmOption, cancel and reset to reach the controller.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obcs.MainWindow;
import com.ixdaria.obcs.TextInputField;
import com.ixdaria.obcs.TextLabel;
import com.ixdaria.obx.ui.BasicConfirmController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class DropboxAuthCodePanel extends JPanel {
	protected DropboxAuthController authController;
	protected Color background;

	protected String message;

	protected TextInputField authCodeField;
	protected TextLabel messageLabel;

	// GUI
	protected JPanel wrapperPanel;

	public DropboxAuthCodePanel(AppFrame context, Color background) {
		// Uses the bundle's default request text as the message.
		this(context, background, UiMessages.bundle.getMessage("DROPBOX_REQ_AUTH_CODE_MSG"));
	}

	public DropboxAuthCodePanel(AppFrame context, Color background, String message) {
		this.background = background;
		this.message = message;
		initialize(context);
	}

	/**
	 * Order matters: buildUi must run first because initController and showMessage use
	 * messageLabel; an exception anywhere skips the later steps and leaves authController null.
	 */
	private void initialize(AppFrame context) {
		try {
			buildUi();
			initController(context);
			showMessage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initController(AppFrame context) {
		messageLabel.setForeground(Color.WHITE);

		authController = new DropboxAuthController(this, context);
		authController.attach(this);
	}

	public void showMessage() {
		messageLabel.setText(message);
	}

	public void clearAuthCode() {
		authCodeField.setValue("");
	}

	protected void validateAuthCode() throws Exception {
		String authCode = getAuthCode();
		// Because getAuthCode trims, a value of three spaces becomes an empty string and is
		// rejected here just like a missing value.
		if (authCode == null || "".equals(authCode)) {
			throw new Exception(UiMessages.bundle.getMessage("DROPBOX_AUTH_CODE_CANNOT_BE_LEFT_BLANK"));
		}
	}

	public String getAuthCode() {
		String authCode = authCodeField.getValue();
		return authCode != null ? authCode.trim() : null;
	}

	public void setAuthCode(String authCode) {
		authCodeField.setValue(authCode);
	}

	public BasicConfirmController.OPTION getConfirmOption() {
		return authController.getOption();
	}

	public void cancel() {
		// authController stays null when initialize failed before initController ran, so cancel
		// and reset skip it.
		if (authController != null) {
			authController.cancel();
		}
	}

	public void reset() {
		clearAuthCode();
		if (authController != null) {
			authController.reset();
		}
	}

	protected void showErrorDialog(AppFrame context, int level, String message) {
		MainWindow.showMessage(context, background, level, message, false);
	}

	private void buildUi() {
		// Fixes the preferred width at 500 pixels while keeping the height the children ask for,
		// so the centered wrapper requests the same width whatever the message is.
		wrapperPanel = new JPanel() {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.width = 500;
				return d;
			}
		};

		messageLabel = new TextLabel();
		authCodeField = new TextInputField(true);

		setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
		setOpaque(false);
		setLayout(new GridBagLayout());

		// Wrapper Panel
		wrapperPanel.setOpaque(false);
		wrapperPanel.setLayout(new BorderLayout(0, 3));

		// MessageLabel
		messageLabel
				.setText("In the browser, log in (if necessary), and click the \"Allow\" button to authorize this app. You will then be presented with an authorization code. Please copy the authorization code and paste it here to continue.");
		// The text set just above is replaced by showMessage once initialize finishes; the label
		// takes the centre and the input field sits below it with a 3-pixel gap.
		wrapperPanel.add(messageLabel, BorderLayout.CENTER);

		// AuthCodeField
		wrapperPanel.add(authCodeField, BorderLayout.PAGE_END);

		// Add to frame
		add(wrapperPanel, new GridBagConstraints());
	}
}

/*
 * Confirms a Dropbox authorization code only when the code panel's validateAuthCode completes
 * without an exception. Otherwise confirmation is refused.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obx.ui.BasicConfirmController;

import javax.swing.JOptionPane;

/**
 * The confirmation of a Dropbox authorization code: the code may be confirmed only when it is not
 * blank; otherwise the reason is shown over the frame.
 */
public class DropboxAuthController extends BasicConfirmController
{
	private final DropboxAuthCodePanel panel;
	private final AppFrame frame;

	public DropboxAuthController(DropboxAuthCodePanel panel, AppFrame frame)
	{
		this.panel = panel;
		this.frame = frame;
	}

	@Override
	protected boolean isValid()
	{
		try
		{
			panel.validateAuthCode();
			return true;
		}
		catch (Exception e)
		{
			// The exception's message is the only text in the error dialog, so validateAuthCode's
			// messages are what the user reads.
			panel.showErrorDialog(frame, JOptionPane.ERROR_MESSAGE, e.getMessage());
			return false;
		}
	}
}

/*
 * A confirm panel that carries a message tied to the new-backup-set source panel. Construction
 * stores that panel and then leaves OK as the only visible button.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.uicomponent.JBasicConfirmPanel;

public class Office365InfoDialog extends JBasicConfirmPanel
{
	final JBSetOffice365NewBuSrcPanel panel;
	
	public Office365InfoDialog(JBSetOffice365NewBuSrcPanel panel, AppFrame context)
	{
		super(context);
		
		this.panel = panel;
	
		initialize();
	}

	private void initialize()
	{
		// A failure while setting the buttons is only printed, so the constructor still returns.
		try
		{

			showMessage();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * An informational message: OK is shown and cancel is hidden.
	 */
	private void showMessage()
	{
		okButton.setVisible(true);
		cancelButton.setVisible(false);
	}
}

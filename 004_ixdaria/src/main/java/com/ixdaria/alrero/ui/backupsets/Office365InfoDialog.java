package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.MainFrame;
import com.ixdaria.alrero.uicomponent.OptionDialog;

public class Office365InfoDialog extends OptionDialog
{
	final JBSetOffice365NewBuSrcPanel panel;
	
	public Office365InfoDialog(JBSetOffice365NewBuSrcPanel panel, MainFrame context)
	{
		super(context);
		
		this.panel = panel;
	
		initialize();
	}

	private void initialize()
	{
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

/*
 * A confirm panel used as a warning by the Exchange source panel. The constructor stores that
 * panel and then, through initialize, sets which of the inherited OK and cancel buttons show.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.uicomponent.JBasicConfirmPanel;

public class NoDataWarningDialog extends JBasicConfirmPanel
{
	final Office365ExchangeSourcePanel panel;
	
	public NoDataWarningDialog(Office365ExchangeSourcePanel panel, AppFrame context, boolean showOkButton)
	{
		super(context);
		
		this.panel = panel;
	
		initialize(showOkButton);
	}

	private void initialize(boolean showOkButton)
	{
		try
		{
			// Any exception here is only printed, so construction still finishes.
			setButtonVisibility(showOkButton);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * OK is always visible; cancel shows only when showOkButton is false.
	 */
	private void setButtonVisibility(boolean showOkButton)
	{
		okButton.setVisible(true);
		cancelButton.setVisible(!showOkButton);
	}
}

package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.MainFrame;
import com.ixdaria.alrero.uicomponent.OptionDialog;

public class NoDataWarningDialog extends OptionDialog
{
	final Office365ExchangeSourcePanel panel;
	
	public NoDataWarningDialog(Office365ExchangeSourcePanel panel, MainFrame context, boolean showOkButton)
	{
		super(context);
		
		this.panel = panel;
	
		initialize(showOkButton);
	}

	private void initialize(boolean showOkButton)
	{
		try
		{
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

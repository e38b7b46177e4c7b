package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.MainFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.OptionDialog;
import com.ixdaria.obcs.ErrorMessages;

/**
 * Confirms keeping Teams chat without OneDrive. OK reads Continue and keeps the change; cancel
 * reads Revert.
 */
public class TeamsWithoutOneDriveDialog extends OptionDialog
{
	final Office365ExchangeSourcePanel panel;
	
	public TeamsWithoutOneDriveDialog(Office365ExchangeSourcePanel panel, MainFrame context)
	{
		super(context);
		
		this.panel = panel;
		
		setUp();
	}

	private void setUp()
	{
		try
		{
			buildButtons();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void buildButtons()
	{
		setThemeColor(panel.themeColor);
		okButton.setButtonText(UiMessages.INSTANCE.getMessage("CONTINUE"));
		cancelButton.setButtonText(ErrorMessages.DEFAULT.getMessage("REVERT"));
	}
}

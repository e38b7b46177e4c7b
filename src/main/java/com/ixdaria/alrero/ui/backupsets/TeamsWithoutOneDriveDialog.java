/*
 * Builds the prompt the Exchange source panel raises when Teams chat and OneDrive conflict. The
 * constructor stores the panel before calling setUp, because the button setup reads that panel's
 * theme color.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JBasicConfirmPanel;
import com.ixdaria.obcs.ErrorMessages;

/**
 * Confirms keeping Teams chat without OneDrive. OK reads Continue and keeps the change; cancel
 * reads Revert.
 */
public class TeamsWithoutOneDriveDialog extends JBasicConfirmPanel
{
	final Office365ExchangeSourcePanel panel;
	
	public TeamsWithoutOneDriveDialog(Office365ExchangeSourcePanel panel, AppFrame context)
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
		// A null panel would throw here. setUp only prints that error, and the button captions are
		// then never set.
		setSectionColor(panel.themeColor);
		okButton.setButtonText(UiMessages.INSTANCE.getMessage("CONTINUE"));
		cancelButton.setButtonText(ErrorMessages.DEFAULT.getMessage("REVERT"));
	}
}

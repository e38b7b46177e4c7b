/*
 * Shows the login panel's form inside the inherited wizard frame, with refresh and cancel hidden,
 * Back hidden by initNavigation, and the confirm button relabelled as the login button. Next moves
 * the login panel one step forward on a new thread, so signing in at the server does not block the
 * event thread. Back steps back on the calling thread. Failures from either are shown as a section
 * message on the owner frame.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JWizardBasePanel;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The sign-in box over the window: the login panel's current step with Back, Next (Login) and
 * Finish. Next runs the step change off the event thread.
 */
public class JLoginPanel$JPopupPanel extends JWizardBasePanel
{
	protected final JLoginPanel loginPanel;
	public final AppFrame ownerFrame;
	protected final JPanel jBackgroundPanel;
	protected com.ixdaria.afc.uicomponent.JIxdariaButton nextButton;

	public JLoginPanel$JPopupPanel(JLoginPanel loginPanel, AppFrame frame, JPanel backgroundPanel)
	{
		super(frame);
		this.loginPanel = loginPanel;
		this.ownerFrame = frame;
		this.jBackgroundPanel = backgroundPanel;
		// Next and the inherited confirm button are the same object, so setNextEnabled and
		// setFinishEnabled both act on that one button.
		nextButton = confirmButton;
		setSectionColor(JLoginPanel.SECTION_COLOR);
		setContentPanel(backgroundPanel);
		refreshButton.setVisible(false);
		cancelButton.setVisible(false);
	}

	public void initNavigation()
	{
		backButton.setVisible(false);
		nextButton.setButtonText(UiMessages.messages.getMessage("LOGIN"));
	}

	public void setNextEnabled(boolean enabled)
	{
		nextButton.setEnabled(enabled);
	}

	public void setFinishEnabled(boolean enabled)
	{
		nextButton.setEnabled(enabled);
	}

	public void setOptionsVisible(boolean visible)
	{
		loginPanel.optionalPanel.setVisible(visible);
	}

	public void setLinksVisible(boolean visible)
	{
		loginPanel.linksPanel.setVisible(visible);
	}

	protected void setButtonsEnabled(boolean active)
	{
		nextButton.setEnabled(active);
		backButton.setEnabled(active);
	}

	@Override
	public void hidePopup()
	{
		super.hidePopup();
	}

	@Override
	protected void onNext()
	{
		new Thread("[JLoginPanel] next")
		{
			@Override
			public void run()
			{
				loginPanel.setInputEnabled(false);
				try
				{
					loginPanel.goToStep(loginPanel.currentStep + 1, false);
				}
				catch (Throwable t)
				{
					// A throwable with no message is shown by its toString instead.
					com.ixdaria.AlreRo.ui.JMainPanel.showSectionMessage(ownerFrame, JLoginPanel.SECTION_COLOR, JOptionPane.ERROR_MESSAGE,
							t.getMessage() != null ? t.getMessage() : t.toString());
				}
				finally
				{
					// This runs in finally, so input is enabled again even when the step change or
					// sign-in throws.
					loginPanel.setInputEnabled(true);
				}
			}
		}.start();
	}

	@Override
	protected void onBack()
	{
		try
		{
			// Passing back as true makes goToStep set the step without trying to sign in.
			loginPanel.goToStep(loginPanel.currentStep - 1, true);
		}
		catch (Throwable t)
		{
			com.ixdaria.AlreRo.ui.JMainPanel.showSectionMessage(ownerFrame, JLoginPanel.SECTION_COLOR, JOptionPane.ERROR_MESSAGE, t.getMessage());
		}
	}
}

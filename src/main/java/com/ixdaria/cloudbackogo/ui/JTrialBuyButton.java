/*
 * A header button whose text counts the days left on a trial licence. The licence is found through
 * the frame when it is a JMainFrame with a main panel. refreshRemainingDays recomputes the count
 * and relabels the button. tickCountdown also opens the expiry message, once, when the count
 * reaches zero. Both a button click and the message's option call the onBuyClicked hook, which
 * subclasses fill in.
 */
package com.ixdaria.cloudbackogo.ui;

import com.alrero.backupcmd.LicenseInfo;
import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JMessagePanel;
import com.ixdaria.alrero.util.license.License;

import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

/**
 * The Buy button of the main screen's header during a trial: it counts the days the trial
 * licence has left; once the trial has expired it shows the expiry message, whose option buys.
 */
public class JTrialBuyButton extends JIxdariaButton
{
	/**
	 * One day in milliseconds, the unit of the countdown.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	protected final AppFrame frame;
	/**
	 * Stays set after the first expiry message, which keeps tickCountdown from opening another.
	 */
	private JMessagePanel expiredPanel;
	/**
	 * -1 means no trial is being counted, and 0 means the expiry time has passed.
	 */
	private long remainingDays = -1;

	public JTrialBuyButton(AppFrame frame)
	{
		super(UiMessages.messages.getMessage("BUY"));
		this.frame = frame;
	}

	/** The trial licence of the main screen, null when it has none or another licence. */
	private LicenseInfo getTrial()
	{
		License license = frame instanceof JMainFrame && ((JMainFrame) frame).getMainPanel() != null
			? ((JMainFrame) frame).getMainPanel().getLicense() : null;
		LicenseInfo info = license == null ? null : license.getInfo();
		// A licence that is not a trial, or has no positive expiry, counts as none.
		return info != null && info.isTrial() && info.getExpiry() > 0 ? info : null;
	}

	public long getRemainingDays()
	{
		return remainingDays;
	}

	/** The days the trial has left (part of a day counts as a day), on the button. */
	public void refreshRemainingDays()
	{
		LicenseInfo trial = getTrial();
		// Rounds up: with 1.5 days left, (1.5 days + 1 day - 1 ms) / 1 day gives 2. Any time past
		// expiry clamps to 0.
		remainingDays = trial == null ? -1 : Math.max(0, (trial.getExpiry() - System.currentTimeMillis() + DAY - 1) / DAY);
		// Without a trial the plain Buy text comes back, so the label follows licence changes.
		setButtonText(remainingDays < 0 ? UiMessages.messages.getMessage("BUY")
			: UiMessages.messages.getMessage("BUY_TRIAL_DAYS_LEFT", Long.valueOf(remainingDays)));
	}

	/** Counts the trial down; at its end the expiry message is shown, once. */
	public void tickCountdown()
	{
		refreshRemainingDays();
		// Only the first zero opens the panel; expiredPanel is never reset in this class, so later
		// ticks do nothing more.
		if (remainingDays == 0 && expiredPanel == null)
		{
			JMessagePanel panel = new JMessagePanel(frame)
			{
				{
					// This instance initializer of the anonymous subclass runs after
					// JMessagePanel's constructor; it adds the option button and labels it Buy.
					jNavigationButtonPanel.add(optionButton);
					optionButton.setButtonText(UiMessages.messages.getMessage("BUY"));
					optionButton.setVisible(true);
				}

				@Override
				protected void onOptionSelected()
				{
					// The parent's handling runs first, then the buy hook.
					super.onOptionSelected();
					onBuyClicked();
				}
			};
			// Set before the thread starts, so a tick arriving in the meantime sees it and opens
			// no second panel.
			expiredPanel = panel;
			// the message waits for the user: its own thread, not the caller's
			new Thread(() -> panel.display(JOptionPane.WARNING_MESSAGE, UiMessages.messages.getMessage("TRIAL_EXPIRED_MSG"), true),
				"[JTrialBuyButton] expired").start();
		}
	}

	public boolean isExpiredPanelShown()
	{
		// True only while an expiry message exists and reports itself open.
		return expiredPanel != null && expiredPanel.isOpen();
	}

	@Override
	protected void onButtonClick(MouseEvent evt)
	{
		// The button and the expiry message share this one buy path.
		onBuyClicked();
	}

	/** Buy chosen. */
	protected void onBuyClicked()
	{
	}
}

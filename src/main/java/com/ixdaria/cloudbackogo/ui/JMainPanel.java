/*
 * Extends the shared main panel and refuses to build without project info of the expected kind. It
 * shows the user's alias when one is set. An optional subscription buy button appears only when a
 * system property enables it, and it is created the first time the toolbar is shown. Buying runs
 * on a PaymentStarter thread, which shows a running panel while the buy popup is built; after a
 * completed payment it clears the session and reopens login. One lazily created BuyManager is
 * shared by the profile section and the buy popup.
 */
package com.ixdaria.cloudbackogo.ui;

import com.alrero.backup.AppInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.ui.backupsets.JBackupSetsSectionPanel;
import com.ixdaria.alrero.uicomponent.JRunningPanel;
import com.ixdaria.alrero.util.license.License;
import com.ixdaria.cloudbackogo.ui.buy.JYearlySubscriptionBuyPanel;
import com.ixdaria.cloudbackogo.ui.report.JReportSectionPanel;
import com.ixdaria.cloudbackogo.ui.utilities.JUtilitiesSectionPanel;
import com.ixdaria.cloudbackogo.util.buy.BuyManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.ui.profile.JProfileSectionPanel;

import java.awt.GridBagConstraints;

import javax.swing.JOptionPane;

public class JMainPanel extends com.ixdaria.obc.ui.JMainPanel
{
	// Set this system property to "true" to show the subscription buy button
	private static final boolean subscriptionEnabled = "true".equalsIgnoreCase(System.getProperty("CbkGo.Subscription.enable"));

	private ProjectInfo projectInfo;
	private JTrialBuyButton trialBuyButton = null;
	private BuyManager buyManager = null;

	public JMainPanel(AppFrame iAppFrame)
	{
		super(iAppFrame);

		// Fails fast when project info is missing or not of the kind isCBKGo accepts.
		projectInfo = ProjectContext.getProjectInfo();
		if(projectInfo == null)
		{
			throw new RuntimeException("[JMainPanel] Unable to get project info. ");
		}
		else if(!projectInfo.isCBKGo())
		{
			throw new RuntimeException("[JMainPanel] CBK Go is expected. ");
		}
	}
	
	@Override
	public void showUser(UserProfile iUserProfile)
	{
		// A null profile gives an empty alias, so the inherited showUser receives the null
		// profile.
		String alias = iUserProfile != null ? iUserProfile.getAlias() : "";
		if (alias != null && !"".equals(alias))
		{
			showUserName(alias);
		}
		else
		{
			super.showUser(iUserProfile);
		}
	}

	@Override
	public void refresh()
	{
		super.refresh();	
		if(trialBuyButton != null)
		{
			trialBuyButton.refreshRemainingDays();
		}
	}
	
	protected JReportSectionPanel createReportSectionPanel()
	{
		return new JReportSectionPanel(appFrame);
	}
	
	protected JUtilitiesSectionPanel createUtilitiesSectionPanel()
	{
		return new JUtilitiesSectionPanel(appFrame);
	}
	
	final BuyManager getBuyManager()
	{
		if(buyManager == null)
		{
			// Created once on first use and reused by the profile section and the buy popup.
			buyManager = new BuyManager("cbp", projectInfo);
		}
		return buyManager;
	}

	protected boolean isTrialBuyActive()
	{
		// Active only when the button exists, is visible and is showing its expired panel.
		return trialBuyButton != null && trialBuyButton.isVisible() && trialBuyButton.isExpiredPanelShown();
	}

	@Override
	public void setLicense(License iLicense)
	{
		super.setLicense(iLicense);
		if(trialBuyButton != null)
		{
			// Each license update advances the buy button's countdown.
			trialBuyButton.tickCountdown();
		}
	}

	@Override
	public void setToolbarVisible(boolean isVisible)
	{
		// The inherited upgrade button stays hidden whether or not the toolbar is visible.
		upgradeButton.setVisible(false);
		// The button is created at most once, and only when the toolbar is shown and the property
		// is true. With the property unset it never exists, and isTrialBuyActive returns false.
		if(isVisible && subscriptionEnabled && trialBuyButton == null)
		{
			trialBuyButton = new SubscriptionBuyButton(this, appFrame);
			
			GridBagConstraints gridBagCons = new GridBagConstraints();
			// Places the button in column 2 of the header's first row.
			gridBagCons.gridx = 2;
			gridBagCons.gridy = 0;
			this.jHeaderPanel.add(trialBuyButton, gridBagCons);
		}
		if(trialBuyButton != null)
		{
			trialBuyButton.setVisible(isVisible);
		}
		// The frame's contact-us panel follows the toolbar's visibility.
		if(appFrame instanceof JMainFrame)
		{
			((JMainFrame)appFrame).setContactUsVisible(isVisible);
		}

		// Revalidates so the header relayouts after the button is added or its visibility changes.
		revalidate();
	}

	final void openSubscriptionBuy()
	{
		// Runs the purchase flow off the calling thread.
		new PaymentStarter(this).start();
	}

	void showMessage(String message)
	{
		com.ixdaria.AlreRo.ui.JMainPanel.showMessageDialog(appFrame, JOptionPane.OK_OPTION, message);
	}

	@Override
	protected JProfileSectionPanel newProfileSectionPanel()
	{
		// Gives the profile section the same BuyManager that the buy popup uses.
		return new com.ixdaria.cloudbackogo.ui.profile.JProfileSectionPanel(appFrame, getBuyManager());
	}
	
	@Override
	protected JBackupSetsSectionPanel newBackupSetsSectionPanel()
	{
		return new com.ixdaria.cloudbackogo.ui.backupsets.JBackupSetsSectionPanel(appFrame);
	}
	
	@Override
	protected com.ixdaria.alrero.ui.utilities.JUtilitiesSectionPanel newUtilitiesSectionPanel() {
		// Routes the inherited factories to this package's section panel subclasses.
		return createUtilitiesSectionPanel();
	}
	
	@Override
	protected com.ixdaria.alrero.ui.report.JReportSectionPanel newReportSectionPanel() {
		return createReportSectionPanel();
	}

	static class SubscriptionBuyButton extends JTrialBuyButton {
		final JMainPanel mainPanel;

		SubscriptionBuyButton(JMainPanel mainPanel, AppFrame frame) {
			super(frame);
			this.mainPanel = mainPanel;
		}

		@Override
		protected void onBuyClicked() {
			mainPanel.openSubscriptionBuy();
		}
	}

	static class PaymentStarter extends Thread {
		PaymentStarter(JMainPanel mainPanel) {
			super();
			this.mainPanel = mainPanel;
		}

		@Override
		public void run() {
			JRunningPanel jRunningPanel = new JRunningPanel(mainPanel.appFrame);

			try {
				JYearlySubscriptionBuyPanel popup;
				try {
					// The running panel covers the popup's construction and is hidden in finally,
					// even when construction throws.
					jRunningPanel.showRunning(UiMessages.bundle.getMessage("PLEASE_WAIT_MSG"));
					popup = new JYearlySubscriptionBuyPanel(mainPanel.appFrame, com.ixdaria.obc.ui.profile.JProfileSectionPanel.SECTION_COLOR,
						 mainPanel.getBuyManager());
				} finally {
					jRunningPanel.hideRunning();
				}
				popup.setPopupBusy(true);

				// After a completed payment, the session is cleared and the login panel is shown
				// again.
				if(popup.isPaymentDone()) {
					// Purchased
					AppInfo.clearSession();
					JLoginPanel.showLoginPanel(mainPanel.appFrame, null);
				}
			} catch(Throwable t) {
				// Any failure in the flow is shown as a message dialog with the throwable's
				// message.
				mainPanel.showMessage(t.getMessage());
			}
		}

		final JMainPanel mainPanel;
	}
}

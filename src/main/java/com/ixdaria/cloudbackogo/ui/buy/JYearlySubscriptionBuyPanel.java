/*
 * Drives a three-step yearly subscription purchase wizard shown in a popup: plan selection, an
 * order-completed page and a two-factor setup prompt. The popup's Next action runs
 * startPaymentFlow on a worker thread. On the selection step it confirms the order, submits it
 * through BuyManager, opens the returned path, and waits while a PaymentStatusClient polls the
 * result into paymentRecord. showPage builds each step's content, and step changes only after
 * showPage succeeds. The poller callbacks, the waiting dialog and the flow thread share
 * paymentRecord, waitingPanel and statusPoller, and stopPolling is what disconnects the poller.
 */
package com.ixdaria.cloudbackogo.ui.buy;

import com.ixdaria.afc.shop.bean.RequestBillingAddress;
import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo;
import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo.Package;
import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo.PackageSortByOption;
import com.ixdaria.afc.uicomponent.WizardHost;
import com.ixdaria.alrero.MessageRegistry;
import com.ixdaria.alrero.PaymentStatusClient;
import com.ixdaria.alrero.WebServiceUrls;
import com.ixdaria.alrero.WsSession;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.FileHelper;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JBasicConfirmPanel;
import com.ixdaria.alrero.uicomponent.JWizardBasePanel;
import com.ixdaria.cloudbackogo.util.buy.BuyManager;
import com.ixdaria.cloudbackogo.util.buy.BuyManager$ResponseCbkGoPayment;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.core.ws.ResponseCbkGoPaymentStatus;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JYearlySubscriptionBuyPanel extends JPanel implements WizardHost {
	/**
	 * Step indexes used by step and showPage; showPage rejects any other value, so going back from
	 * STEP_SELECTION ends in an error message.
	 */
	private final int STEP_SELECTION = 0;
	private final int STEP_PAYMENT = 1;
	private final int STEP_SETUP_2FA = 2;
	
	AppFrame parentFrame;
	Color sectionColor;
	JPopupPanel popupPanel;
	
	private BuyManager buyManager;
	

	JPanel currentPanel;
	JRunningPanel runningPanel;
	
	/**
	 * Current wizard step; changed only after the matching showPage call returns, so a page that
	 * fails to build leaves it unchanged.
	 */
	int step;
	private ProjectInfo projectInfo;
	
	/**
	 * Passed to WsSession when progressHandler is first created; nothing in this class assigns it.
	 */
	private String serverKey = null;
	
	/**
	 * Socket session created on the first polling request, reused by later requests, and closed
	 * when the completed page is shown.
	 */
	private WsSession progressHandler = null;
	
	/**
	 * Tracks payment status
	 */
	private PaymentStatusClient statusPoller = null;
	
	/**
	 * Set by submitPayment, then updated by the poller callbacks with the return code and message;
	 * the flow and isPaymentDone read it to pick the next step.
	 */
	BuyOption paymentRecord = null;
	/**
	 * Built once and reused. Its only button is labelled Cancel, so isConfirmed() being true means
	 * the user stopped waiting, and its onConfirm also stops polling.
	 */
	JBasicConfirmPanel waitingPanel = null;
	
	public JYearlySubscriptionBuyPanel(AppFrame parentFrame, Color sectionColor, BuyManager pBuyManager) throws Exception {
		super();
		this.parentFrame = parentFrame;
		this.sectionColor = sectionColor;
		this.buyManager = pBuyManager;
		this.projectInfo = ProjectContext.getProjectInfo();
		// Fails early, because initComponents and submitPayment dereference projectInfo.
		if (this.projectInfo == null) throw new RuntimeException("[JYearlySubscriptionBuyPanel] ProjectInfo is NULL. ");
		
		initPanel();
	}
	
	private void initPanel() throws Exception {
		initComponents();
	}
	
	private void initComponents() throws Exception {
		// Only CBK Go projects are supported; otherwise construction fails. popupPanel must exist
		// before showPage, which drives its buttons.
		if (this.projectInfo != null && this.projectInfo.isCBKGo()) {
			this.popupPanel = new JPopupPanel(parentFrame);
			this.runningPanel = new JRunningPanel(parentFrame, this);
			
			showPage(STEP_SELECTION);
		} else {
			throw new RuntimeException("[JYearlySubscriptionBuyPanel.intiMore] Only supported for CBK Go. ");
		}
	}
	
	/**
	 * With isBusy true the caller blocks until the popup is hidden; with false it only shows the
	 * popup.
	 */
	public void setPopupBusy(boolean isBusy)
	{
		popupPanel.waitForClose(isBusy);
	}
	
	final void closePopup()
	{
		popupPanel.hidePopup();
	}
	
	/**
	 * Runs on a new thread because the dialogs' results are read right after display returns.
	 * Every exit path ends in the finally that re-enables the popup controls, which onNext
	 * disabled.
	 */
	final void startPaymentFlow() {
		new Thread() {
            public void run() {
				try {
					if (step == STEP_SELECTION) {		// Purchase
						if (currentPanel instanceof JYearlySubscriptionSelectionPanel) {
							YearlyPlan plan = ((JYearlySubscriptionSelectionPanel) currentPanel).getSelectedPlan();
							
							JBasicConfirmPanel confirmPanel = new JBasicConfirmPanel(parentFrame) {
								public void display(int magic, String verText, boolean dual) {
									okButton.setButtonText(UiMessages.bundle.getMessage("CONFIRM"));
									cancelButton.setButtonText(UiMessages.bundle.getMessage("CANCEL"));
									super.display(magic, verText, dual);
								}
							};
							if (waitingPanel == null) {
								waitingPanel = new JBasicConfirmPanel(parentFrame) {
									public void display(int magic, String verText, boolean dual) {
										okButton.setButtonText(UiMessages.bundle.getMessage("CANCEL"));
										cancelButton.setVisible(false);
										super.display(magic, verText, dual);
									}
									
									protected void onConfirm() {
										stopPolling();
										super.onConfirm();
									}
								};
								waitingPanel.setSectionColor(sectionColor);
							}
							
							confirmPanel.setSectionColor(sectionColor);
							confirmPanel.display(1, UiMessages.bundle.getMessage("CBK_GO_REDIRECT_PAYMENT_CONFIRM"), true);
							if (!confirmPanel.isConfirmed()) return;		// Exit if continue not confirmed
							
							// The running overlay is hidden in finally, so a failed submission
							// still re-enables this panel before the error reaches the catch
							// below.
							runningPanel.showRunning(MessageRegistry.messages.getMessage("MOBILE_AUTH_PLEASE_WAIT"));
							try {
								submitPayment(plan, null, null, null, null);
							} finally {
								runningPanel.hideRunning();
							}

							// The poller dismisses this dialog when a status arrives or the
							// session closes, so display returns then, or when the user presses
							// its Cancel button.
							waitingPanel.display(1, MessageRegistry.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", UiMessages.bundle.getMessage("CBK_GO_WAIT_FOR_PAYMENT_MSG")), true);
							// Stays on the selection page if the user pressed Cancel or the record
							// still reports pending; otherwise it falls through to show the
							// completed page.
							if (waitingPanel.isConfirmed() || paymentRecord != null && paymentRecord.isPending())
								return;
						} else {
							throw new RuntimeException("[JYearlySubscriptionBuyPanel.goToNext] JYearlySubscriptionBuyPanel expected. ");
						}
					} else if (step == STEP_PAYMENT) {		// Done
						// Moves on to the two-factor step only when a record exists and reports
						// isDisabled, the same test isPaymentDone uses; any other result closes
						// the popup.
						if (paymentRecord == null || !paymentRecord.isDisabled()) {
							closePopup();
							return;
						}
					} else if (step == STEP_SETUP_2FA) {
						closePopup();
						return;
					}
					// The page is shown first and the step counted second: if showPage throws,
					// step keeps its value and the catch shows the message.
					showPage(step + 1);
					step++;
				} catch (Throwable e) {
					String msg = e.getMessage();
					popupPanel.showMessage(0, msg);
				} finally {
					popupPanel.setControlsEnabled(true);
				}
            }
		}.start();
	}
	
	private Map<String, Package> loadPlans() throws Exception {
		ResponseCbkGoPlanInfo planInfo = buyManager.getPlanInfo();
		if (planInfo == null) {
			throw new Exception("Fail to get subscription information");
		} else {
			InputStream is = null;
			try {
				is = new BufferedInputStream(new ByteArrayInputStream(planInfo.getMessage().getBytes()));
				return Package.parse(is, true, new PackageSortByOption());
			} finally {
				if (is != null) is.close();
			}
		}
	}
	
	/**
	 * Request payment API to submit subscription order and start payment status polling.
	 * 
	 * @param plan		Selected subscription plan
	 * @param billingFirstName
	 * @param billingLastName
	 * @param billingEmail
	 * @param billingAddress
	 * @throws Exception
	 */
	final void submitPayment(YearlyPlan plan, String billingFirstName, String billingLastName, String billingEmail, RequestBillingAddress billingAddress) throws Exception {
		// The billing name is the first and last names joined by a space and trimmed, so a first
		// name "Ann" with an empty last name sends "Ann".
		BuyManager$ResponseCbkGoPayment response = buyManager.sendPayment(plan.getPackageCode(), plan.getPlanCode(), plan.isRecommended(), (billingFirstName + " " + billingLastName).trim(), billingEmail, null, billingAddress);
		String userName = projectInfo.getUserProfile() != null ? projectInfo.getUserProfile().getName() : null;
		// Falls back to the response UUID when the profile has no name or an empty one.
		if (userName == null || "".equals(userName)) userName = response.getUUID();
		paymentRecord = new BuyOption(this, response.getInvoiceId(), userName);
		paymentRecord.tooltip = "Payment in progress";
		// Polling is set up before the returned path is opened; if setup throws, the path is not
		// opened and the error reaches startPaymentFlow.
		startPaymentStatusPolling(response.getUUID(), response.getInvoiceId(), response.getRequestRespEncryptKey(), response.getRequestSecurityNum());	// To track payment status
		FileHelper.openLocation(response.getPath());
	}
	
	private void startPaymentStatusPolling(String uuid, String invoiceId, String requestRespEncryptKey, long requestSecurityNum) throws Exception {
		try {
			String groupName = UiMessages.bundle.getMessage("CBK_GO_SUBSCRIPTION_PAYMENT");
			if (progressHandler == null) {
				progressHandler = new WsSession(serverKey);
			}
			
			String serviceUrl = WebServiceUrls.getUrl(projectInfo.getUserProfile());
			progressHandler.connect(serviceUrl, groupName);

			this.statusPoller = new PaymentStatusClient(serviceUrl) {
				public void onPaymentStatus(ResponseCbkGoPaymentStatus pStatus) {
				    // Debug
					if (this.isDebug()) log("[PaymentStatus.doGetPaymentStatusResponse] Handle response");
					
					// Any status response ends the wait: the code and message are stored, the
					// waiting dialog is dismissed and polling stops.
					int paymentStatus = pStatus.getReturnCode();
					if (paymentRecord != null) {
						paymentRecord.tooltip = pStatus.getMessage();
						paymentRecord.state = paymentStatus;
					} else {
						// Without a record, a placeholder with state 1 is stored so the flow still
						// has a result to read.
						paymentRecord = new BuyOption(JYearlySubscriptionBuyPanel.this, "N/A", "N/A");
						paymentRecord.tooltip = "Invoice id not found";
						paymentRecord.state = 1;
					}
					
					// Skips the dismissal when the user already pressed Cancel, since that dialog
					// has already closed.
					if (waitingPanel != null && !waitingPanel.isConfirmed()) {
						waitingPanel.dismiss();
					}
					
					stopPolling();
			    }
			    
				// Reached when the status session closes without a status: the wait ends and a
				// timeout message is shown.
				public void onClosed() {
					if (this.isDebug()) log("[PaymentStatus.doGetPaymentStatusTimeout] Timeout");
					
					if (waitingPanel != null) waitingPanel.dismiss();
					stopPolling();
					
					JBasicConfirmPanel confirmPanel = new JBasicConfirmPanel(parentFrame) {
						public void display(int magic, String verText, boolean dual) {
							okButton.setButtonText(UiMessages.bundle.getMessage("OK"));
							cancelButton.setVisible(false);
							super.display(magic, verText, dual);
						}
				    };
					confirmPanel.setSectionColor(sectionColor);
					confirmPanel.display(0, UiMessages.bundle.getMessage("CBK_GO_SESSION_TIMEOUT"), false);
				}
			};
			this.statusPoller.requestPaymentStatus(progressHandler, uuid, invoiceId, requestRespEncryptKey, requestSecurityNum);
			
		} catch (Throwable e) {
			// Any failure while connecting or requesting drops the partly set-up poller before
			// rethrowing.
			stopPolling();
			throw e;
		}
	}
	
	/**
	 * Clearing the field makes repeat calls do nothing, so the status callback and the Cancel
	 * button can both call it.
	 */
	final void stopPolling() {
		 if (statusPoller != null) {
			 statusPoller.disconnect();
			 statusPoller = null;
		 }
	}
	
	final void goBack() {
		try {
			// From STEP_SELECTION this asks for step -1, which showPage rejects; step then stays
			// at 0 and the message is shown.
			showPage(step - 1);
			step--;
		} catch (Throwable e) {
			popupPanel.showMessage(0, e.getMessage());
		}
	}
	
	public boolean isPaymentDone() {
		// True only when a record exists and it reports isDisabled.
		return paymentRecord != null && paymentRecord.isDisabled();
	}
		
	public class JPopupPanel extends JWizardBasePanel {

		public JPopupPanel(AppFrame parentFrm) {
			super(parentFrm);
			initPanel();
			// The outer panel is the popup's first content; showPage later replaces it with each
			// step's panel.
			setContentPanel(JYearlySubscriptionBuyPanel.this);
		}
		
		private void initPanel() {
			setupLayout();
		}
		
		private void setupLayout()  {
			setSectionColor(sectionColor);
			
			hideButtons();
		}
		
		/**
		 * Shows the popup and, when waitFor is true, parks the calling thread on this monitor
		 * until hidePopup calls notify; an interrupt also ends the wait.
		 */
		private void waitForClose(boolean waitFor)
		{
			super.showPopup();
			if (waitFor) {
				try {
					synchronized (this) {
						this.wait();
					}
				} catch (InterruptedException e) { }	// ignore
			}
		}
		
		protected void onDefaultAction()
		{
			// The default action behaves like Next.
			onNext();
		}
		
		final void hideButtons() {
			confirmButton.setVisible(false);
			cancelButton.setVisible(false);
			refreshButton.setVisible(false);
			backButton.setVisible(false);
		}
		
		private void setButtonsEnabled(boolean enabled) {
			confirmButton.setEnabled(enabled);
			cancelButton.setEnabled(enabled);
			refreshButton.setEnabled(enabled);
			backButton.setEnabled(enabled);
		}
		
		final void setConfirmVisible(boolean visible) {
			confirmButton.setVisible(visible);
		}
		
		final void setCancelVisible(boolean visible) {
			cancelButton.setVisible(visible);
		}
		
		private void setConfirmEnabled(boolean enabled) {
			confirmButton.setEnabled(enabled);
		}
		
		private void setCancelEnabled(boolean enabled) {
			cancelButton.setEnabled(enabled);
		}
		
		protected synchronized void setContentPanel(JPanel panel) {
			super.setContentPanel(panel);
		}		
		
		protected void onNext() {
			// Controls are disabled before the worker starts, so a second click cannot start
			// another flow; startPaymentFlow re-enables them when it ends.
			setControlsEnabled(false);
			
			startPaymentFlow();
		}
		
		/**
		 * Asks on a new thread so the Yes/No dialog's result can be read after display returns.
		 * Only Yes passes on to the base class cancel handling, and controls are re-enabled either
		 * way.
		 */
		protected void onCancel()
		{
			// Confirm if want to quit
			new Thread()
			{
				public void run() 
				{
					setControlsEnabled(false);
					
					
					JBasicConfirmPanel confirmPanel = new JBasicConfirmPanel(frame) {
						public void display(int magic, String verText, boolean dual) {
							okButton.setButtonText(UiMessages.bundle.getMessage("YES"));
							cancelButton.setButtonText(UiMessages.bundle.getMessage("NO"));
							super.display(magic, verText, dual);
						}
					};
					confirmPanel.setSectionColor(sectionColor);				
					confirmPanel.display(3, UiMessages.bundle.getMessage("CBK_GO_QUIT_BUY_CONFIRM"), true);
					if (!confirmPanel.isConfirmed()) {
						setControlsEnabled(true);
						return;
					}
				
					setControlsEnabled(true);
					
					JPopupPanel.super.onCancel();		// Continue with the parent's cancel handling
	            }
	        }.start();
		}

		final void setControlsEnabled(boolean enabled) {
			setButtonsEnabled(enabled);

			// The current step's panel is included so its inputs follow the buttons' state.
			if (currentPanel != null) currentPanel.setEnabled(enabled);
		}
		
		public void onBack() {
			goBack();
		}		
				
		/**
		 * synchronized is needed to call notify. notify in finally wakes a thread blocked in
		 * waitForClose even if hiding throws, and showPanel(null) clears currentPanel first.
		 */
		protected synchronized void hidePopup() {
			showPanel(null); 
			
			try {
				super.hidePopup();
			} finally {
				this.notify();
			}
		}		
		
	}

	/**
	 * A null panel only clears currentPanel. A real panel first hides all popup buttons, so each
	 * step must show the ones it needs, and it gets a 34-pixel top margin.
	 */
	private void showPanel(JPanel panel)
	{
		if (panel != null)
		{
			this.popupPanel.hideButtons();
			panel.setBorder(BorderFactory.createEmptyBorder(34, 0, 0, 0));
		}
		
		this.currentPanel = panel;
	}
	
	private void showConfirmStep() throws Exception {
		// Plans are loaded before any panel changes, so a load failure leaves the previous page in
		// place.
		Map<String, Package> plans = loadPlans();
		showPanel(new JYearlySubscriptionSelectionPanel(this.parentFrame, this.sectionColor, plans) {
			// Ties the Confirm button to the list's loaded state.
			protected void setLoaded(boolean pLoaded) {
				popupPanel.setConfirmEnabled(pLoaded);		// enable Purchase button on selection list loaded
			}
		});
		
		popupPanel.setConfirmText(UiMessages.bundle.getMessage("CONFIRM"));
		popupPanel.setConfirmVisible(true);
		popupPanel.setCancelVisible(true);
		
		popupPanel.setConfirmEnabled(true);
		popupPanel.setCancelEnabled(true);
		popupPanel.setContentPanel(this.currentPanel);
	}
	
	private void showCompletedStep() {
		// Reaching this page ends the socket session opened for polling.
		if (progressHandler != null) {
			progressHandler.close();
		}
		
		showPanel(new JYearlySubscriptionOrderCompletedPanel(this.sectionColor, paymentRecord));
		
		popupPanel.setConfirmText(UiMessages.bundle.getMessage("DONE"));
		popupPanel.setConfirmVisible(true);
		popupPanel.setConfirmEnabled(true);
		popupPanel.setContentPanel(this.currentPanel);
	}
	
	private void show2faSetupStep() {
		JBasicConfirmPanel confirmPanel = new JBasicConfirmPanel(this.parentFrame) {
			public void display(int magic, String verText, boolean dual) {
				okButton.setButtonText(UiMessages.bundle.getMessage("OK"));
				cancelButton.setVisible(false);
				super.display(magic, verText, dual);
			}
			
			// OK closes the dialog and then runs the popup's Next action, sending control back
			// through startPaymentFlow.
			protected void onConfirm() {		// click OK to close
				super.onConfirm();
				popupPanel.onNext();
			}
	    };
		confirmPanel.setSectionColor(this.sectionColor);
		confirmPanel.display(1, UiMessages.bundle.getMessage("CBK_GO_2FA_SETUP"), false);
	}
	
	private void showPage(int pStep) throws Exception {
		// Controls stay disabled while the page is built. They are re-enabled here only on
		// failure; otherwise the caller or the page's own settings enable them.
		popupPanel.setControlsEnabled(false);

		try {
			switch (pStep) {
				case STEP_SELECTION : showConfirmStep(); break;
				case STEP_PAYMENT : showCompletedStep(); break;
				case STEP_SETUP_2FA : show2faSetupStep(); break;
				default : throw new RuntimeException("[JYearlySubscriptionBuyPanel.showPage] Invalid step. ");
			}
		} catch (Throwable e) {
			popupPanel.setControlsEnabled(true);
			throw e;
		}
	}
	
	/**
	 * Disables the given base panel while the running overlay is shown and re-enables it after the
	 * overlay hides.
	 */
	public static class JRunningPanel extends com.ixdaria.alrero.uicomponent.JRunningPanel
	{
		private JPanel basePanel;
		
		public JRunningPanel(AppFrame pAppFrame, JPanel pBasePanel)
		{
			super(pAppFrame);
			this.basePanel = pBasePanel;
		}
		
		public void showRunning(String pMessage)
		{
			if (this.basePanel != null) {
				this.basePanel.setEnabled(false);
			}
			super.showRunning(pMessage);
		}
		
		public void hideRunning()
		{
			super.hideRunning();
			if (this.basePanel != null) {
				this.basePanel.setEnabled(true);
			}
		}
	}
	
}

package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JLoginPanel$JPopupPanel extends com.ixdaria.obc.ui.JLoginPanel$JPopupPanel {
   JLoginPanel$JPopupPanel(final JLoginPanel loginPanel1, AppFrame iAppFrame, JPanel iJBackgroundPanel)
   {
      super(loginPanel1, iAppFrame, iJBackgroundPanel);
      this.loginPanel = loginPanel1;
      initialize();
   }
   
   private void initialize() {
      showBackButton();
   }
   
   private void showBackButton() {
      backButton.setVisible(true);
   }
   
   @Override
   public void initNavigation() {
      super.initNavigation();
      backButton.setButtonText(UiMessages.bundle.getMessage("BACK"));
   }
   
   @Override
   protected void setButtonsEnabled(boolean bActive) {
      super.setButtonsEnabled(bActive);
      // On step 2, Next also requires valid registration input. Other steps depend only on
      // bActive.
      nextButton.setEnabled(bActive && (this.loginPanel.currentStep == 2
          ? this.loginPanel.jRegistrationPanel.isInputValid() : true));
      backButton.setEnabled(bActive);
   }
   
   @Override
   protected void onNext() {
      // Each Next starts a new background thread for the step change.
      Thread thread = new JLoginPanel$JPopupPanel$1(this);

      thread.start();
   }
   
   @Override
   protected void onBack() {
      try {
         // Back always returns to the login step. Failures are shown as a message.
         this.loginPanel.returnToLogin();
      } catch(Throwable t) {
         JMainPanel.showSectionMessage(this.loginPanel.mainFrame, JLoginPanel.SECTION_COLOR,
                      JOptionPane.OK_OPTION, t.getMessage());
      }
   }
   
   final JLoginPanel loginPanel;
}

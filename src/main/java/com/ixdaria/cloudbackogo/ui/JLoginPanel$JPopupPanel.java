/*
 * Extends the login popup's navigation so it shows a localized back button and lets Next through
 * at step 2 only when the registration input is valid. Next runs the step change on a new
 * NextStepThread. That thread disables input on the owning JLoginPanel, advances currentStep by
 * one, turns each kind of failure into a message, and re-enables input in its finally block. An
 * authentication failure shows a message panel with an extra forgot-password option, which calls
 * back into the login panel.
 */
package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.alrero.AuthenticationException;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JMessagePanel;

import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JLoginPanel$JPopupPanel extends com.ixdaria.obc.ui.JLoginPanel$JPopupPanel {
   JLoginPanel$JPopupPanel(final JLoginPanel loginPanel, AppFrame iAppFrame, JPanel iJBackgroundPanel)
   {
      super(loginPanel, iAppFrame, iJBackgroundPanel);
      // Kept as the package's JLoginPanel type so the popup can reach returnToLogin, currentStep
      // and jRegistrationPanel.
      this.loginPanel = loginPanel;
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
      // Called after super.initNavigation(), so the back button ends up with the BACK text from
      // the shared message bundle.
      backButton.setButtonText(UiMessages.bundle.getMessage("BACK"));
   }
   
   @Override
   protected void setButtonsEnabled(boolean bActive) {
      super.setButtonsEnabled(bActive);
      // Next needs bActive and, only at step 2, valid registration input: at step 3 with bActive
      // true it is enabled, and at step 2 with invalid input it stays disabled.
      nextButton.setEnabled(bActive && (this.loginPanel.currentStep == 2
          ? this.loginPanel.jRegistrationPanel.isInputValid() : true));
      backButton.setEnabled(bActive);
   }
   
   @Override
   protected void onNext() {
      // Each click starts a fresh thread, so the step change runs off the calling thread.
      new NextStepThread(this).start();
   }
   
   @Override
   protected void onBack() {
      try {
         this.loginPanel.returnToLogin();
      } catch(Throwable t) {
         // A failure while returning to login is shown as a section message carrying the
         // throwable's message.
         JMainPanel.showSectionMessage(this.loginPanel.mainFrame, JLoginPanel.SECTION_COLOR,
                      JOptionPane.OK_OPTION, t.getMessage());
      }
   }
   
   final JLoginPanel loginPanel;

   static class NextStepThread extends Thread {
      NextStepThread(final JLoginPanel$JPopupPanel popupPanel) {
         super();
         this.popupPanel = popupPanel;
      }

      @Override
      public void run() {
         // Input is disabled before the step change and re-enabled in finally, whichever branch
         // below runs.
         popupPanel.loginPanel.setInputEnabled(false);

         try {
            // Always targets the step after the current one, so from step 2 this calls goToStep(3,
            // false).
            popupPanel.loginPanel.goToStep(popupPanel.loginPanel.currentStep + 1, false);
         } catch(AuthenticationException e) {
            // The thread is passed in so the forgot-password option can reach the login panel
            // through popupPanel.
            JMessagePanel jMessagePanel = new ForgotPasswordMessagePanel(this, popupPanel.ownerFrame);
            jMessagePanel.setSectionColor(JLoginPanel.SECTION_COLOR);
            jMessagePanel.display(JOptionPane.OK_OPTION, e.getMessage(), false);
         } catch(IOException IOE) {
            JMainPanel.showSectionMessage(popupPanel.ownerFrame, JLoginPanel.SECTION_COLOR,
                         JOptionPane.OK_OPTION, IOE.getMessage(), true);
            // Retry mode is set, then onNext starts a new thread that recomputes the target from
            // currentStep.
            popupPanel.loginPanel.setRetryMode(true);
            popupPanel.onNext();
         } catch(Throwable t) {
            JMainPanel.showSectionMessage(popupPanel.ownerFrame, JLoginPanel.SECTION_COLOR,
                         JOptionPane.OK_OPTION, t.getMessage());
         } finally {
            popupPanel.loginPanel.setInputEnabled(true);
         }
      }

      final JLoginPanel$JPopupPanel popupPanel;

      static class ForgotPasswordMessagePanel extends JMessagePanel {
         final NextStepThread stepThread;

         ForgotPasswordMessagePanel(final NextStepThread stepThread, AppFrame frame) {
            super(frame);
            this.stepThread = stepThread;
         }

         @Override
         public void display(int icon, String message, boolean hightlight) {
            // The option button is added and labelled before super.display, so it is already in
            // the navigation panel when the message appears.
            jNavigationButtonPanel.add(optionButton);
            optionButton.setButtonText(UiMessages.bundle.getMessage("FORGOT_PASSWORD"));
            optionButton.setVisible(true);
            super.display(icon, message, hightlight);
         }

         @Override
         protected void onOptionSelected() {
            // Opens the forgot-password view first, then lets the inherited option handling
            // finish.
            stepThread.popupPanel.loginPanel.showForgotPassword();
            super.onOptionSelected();
         }
      }
   }
}

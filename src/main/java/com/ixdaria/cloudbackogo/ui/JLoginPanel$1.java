package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.alrero.ui.AppFrame;

class JLoginPanel$1 extends JRegistrationPanel {
   final JLoginPanel loginPanel;
   
   JLoginPanel$1(JLoginPanel loginPanel, AppFrame frame) {
      super(frame);
      this.loginPanel = loginPanel;
   }
   
   @Override
   protected void onFieldsChanged() {
      // Next is enabled only while the registration input is valid.
      this.loginPanel.popupPanel.setNextEnabled(this.loginPanel.jRegistrationPanel.isInputValid());
   }
   
   @Override
   protected void onSubmit() {
      try {
         // Failures are only printed, and no message is shown.
         this.loginPanel.goToStep(3, true);
      } catch(Throwable t) {
         t.printStackTrace();
      }
   }
}

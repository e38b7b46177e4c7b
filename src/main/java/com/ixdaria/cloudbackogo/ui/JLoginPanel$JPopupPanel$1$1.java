package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JMessagePanel;

class JLoginPanel$JPopupPanel$1$1 extends JMessagePanel {
   final JLoginPanel$JPopupPanel$1 outer;

   JLoginPanel$JPopupPanel$1$1(final JLoginPanel$JPopupPanel$1 loginPanelJPopupPanel1, AppFrame frame) {
      super(frame);
      outer = loginPanelJPopupPanel1;
   }
   
   @Override
   public void display(int icon, String message, boolean hightlight) {
      // The Forgot Password button is added before the base display so it appears in this message.
      jNavigationButtonPanel.add(optionButton);
      optionButton.setButtonText(UiMessages.bundle.getMessage("FORGOT_PASSWORD"));
      optionButton.setVisible(true);
      super.display(icon, message, hightlight);
   }
   
   @Override
   protected void onOptionSelected() {
      // Opens the forgot password flow, then runs the base option handling.
      outer.outer.loginPanel.showForgotPassword();
      super.onOptionSelected();
   }
}

package com.ixdaria.cloudbackogo.ui;

import com.alrero.backup.AppInfo;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JRunningPanel;
import com.ixdaria.cloudbackogo.ui.buy.JYearlySubscriptionBuyPanel;

class JMainPanel$2 extends Thread {
   JMainPanel$2(JMainPanel mainPanel) {
      super();
      this.mainPanel = mainPanel;
   }
   
   @Override
   public void run() {
      JRunningPanel jRunningPanel = new JRunningPanel(mainPanel.appFrame);
      
      try {
         JYearlySubscriptionBuyPanel popup;
         try {
            jRunningPanel.showRunning(UiMessages.bundle.getMessage("PLEASE_WAIT_MSG"));
            popup = new JYearlySubscriptionBuyPanel(mainPanel.appFrame, com.ixdaria.obc.ui.profile.JProfileSectionPanel.SECTION_COLOR,
                mainPanel.getBuyManager());
         } finally {
            // The wait indicator is hidden even if building the popup throws.
            jRunningPanel.hideRunning();
         }
         popup.setPopupBusy(true);
         
         // After a purchase, the session is reset and the user is sent back to login.
         if(popup.isPaymentDone()) {
            // Purchased
            AppInfo.clearSession();
            JLoginPanel.showLoginPanel(mainPanel.appFrame, null);
         }
      } catch(Throwable t) {
         // Any failure is reported only by its message text.
         mainPanel.showMessage(t.getMessage());
      }
   }
   
   final JMainPanel mainPanel;
}

package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.alrero.ui.AppFrame;

class JMainPanel$1 extends JTrialBuyButton {
   final JMainPanel mainPanel;
   
   JMainPanel$1(JMainPanel mainPanel, AppFrame frame) {
      super(frame);
      this.mainPanel = mainPanel;
   }
   
   @Override
   protected void onBuyClicked() {
      // Starts the subscription purchase on a background thread.
      mainPanel.openSubscriptionBuy();
   }
}

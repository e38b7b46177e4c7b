package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.alrero.AuthenticationException;
import com.ixdaria.alrero.uicomponent.JMessagePanel;

import java.io.IOException;

import javax.swing.JOptionPane;

class JLoginPanel$JPopupPanel$1 extends Thread {
   JLoginPanel$JPopupPanel$1(final JLoginPanel$JPopupPanel loginPanelJPopupPanel) {
      super();
      outer = loginPanelJPopupPanel;
   }
   
   @Override
   public void run() {
      outer.loginPanel.setInputEnabled(false);
      
      String exceptionString;
      try {
         outer.loginPanel.goToStep(outer.loginPanel.currentStep + 1, false);
      } catch(AuthenticationException F) {
         JMessagePanel jMessagePanel = new JLoginPanel$JPopupPanel$1$1(this, outer.ownerFrame);
         jMessagePanel.setSectionColor(JLoginPanel.SECTION_COLOR);
         jMessagePanel.display(JOptionPane.OK_OPTION, F.getMessage(), false);
      } catch(IOException IOE) {
         // On an I/O failure, retry mode is set and onNext starts another attempt on a new thread.
         exceptionString = IOE.getMessage();
         JMainPanel.showSectionMessage(outer.ownerFrame, JLoginPanel.SECTION_COLOR,
                      JOptionPane.OK_OPTION, exceptionString, true);
         outer.loginPanel.setRetryMode(true);
         outer.onNext();
      } catch(Throwable t) {
         JMainPanel.showSectionMessage(outer.ownerFrame, JLoginPanel.SECTION_COLOR,
                      JOptionPane.OK_OPTION, t.getMessage());
      } finally {
         outer.loginPanel.setInputEnabled(true);
      }
   }
   
   final JLoginPanel$JPopupPanel outer;
}

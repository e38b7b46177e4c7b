/*
 * Extends the shared main frame with two static entry points: launchCbkGo opens the login panel,
 * and startFrame goes straight to initFrame. It also opens the quick start wizard when no wizards
 * exist and keeps a contact-us mask panel layered with the section panels. All four main-panel
 * getter and factory overrides route to this package's JMainPanel through getCbkGoMainPanel and
 * createCbkGoMainPanel, so inherited code and package code share one panel type.
 */
package com.ixdaria.cloudbackogo.ui;

import com.alrero.backup.CbUtil;
import com.ixdaria.alrero.ui.JAboutPanel$JAboutBasePanel;
import com.ixdaria.alrero.ui.MainPanelContext;
import com.ixdaria.alrero.ui.backup.JBackupWizardPanel;
import com.ixdaria.alrero.ui.backupsets.JBackupSetsSectionPanel;
import com.ixdaria.alrero.ui.report.JReportSectionPanel;
import com.ixdaria.alrero.ui.restore.JRestoreWizardPanel;
import com.ixdaria.alrero.ui.settings.JSettingsSectionPanel;
import com.ixdaria.alrero.ui.utilities.JUtilitiesSectionPanel;
import com.ixdaria.alrero.ui.backupsets.QuickStartWizard;
import com.ixdaria.cloudbackogo.ui.buy.JYearlySubscriptionBuyPanel;
import com.ixdaria.cloudbackogo.ui.profile.JProfileSectionPanel;

import java.awt.Component;
import java.util.List;

public class JMainFrame extends com.ixdaria.obc.ui.JMainFrame {
   public JMainFrame() {
   }
   
   public static void launchCbkGo() {
      JMainFrame mainFrame = new JMainFrame();
      try {
         // Any failure while opening the login panel is reported through the frame's message
         // handler using the throwable's message.
         mainFrame.openLogin();
      } catch(Throwable t) {
         mainFrame.getMessageHandler().showError(
            0, t.getMessage());
      }
   }
   
   public static void startFrame() {
      JMainFrame mainFrame = new JMainFrame();
      // Unlike launchCbkGo, this skips the login panel and calls initFrame directly.
      mainFrame.initFrame();
   }
   
   @Override
   public void showQuickStart() {
     List list = CbUtil.listWizards();
      // The wizard opens only when listWizards returns null or an empty list. With one existing
      // wizard, nothing happens.
      if(list == null || list.isEmpty()) {
         QuickStartWizard quickStartWizard = new QuickStartWizard(this);
         quickStartWizard.open();
      }
   }
   
   @Override
   protected void openLogin() {
      JLoginPanel loginPanel = new JLoginPanel(this);
      loginPanel.showPanel();
   }
   
   private JContactUsMaskPanel contactUsPanel;
   /**
    * Layer values for the contact-us panel: defaultLayer when it is first added and for the main
    * panel, quick start and buy popup, and topLayer for the section and wizard panels listed
    * below.
    */
   private static final Integer defaultLayer = new Integer(450);
   private static final Integer topLayer = new Integer(1);
   
   // overridden the method and add contact us panel into it
   @Override
   protected void addToLayer(Component cp, Integer layer) {
      super.addToLayer(cp, layer);
      // Created lazily on the first addToLayer call, whatever cp is, and placed at defaultLayer.
      if(contactUsPanel == null) {
         contactUsPanel = new JContactUsMaskPanel();
         contactUsPanel.setVisible(true);
         super.addToLayer(contactUsPanel, defaultLayer);
      }
      
      // always show the contact us panel for these panels
      if((cp instanceof JProfileSectionPanel) || (cp instanceof JBackupWizardPanel) || (cp instanceof JRestoreWizardPanel)
          || (cp instanceof JBackupSetsSectionPanel) || (cp instanceof JSettingsSectionPanel) || (cp instanceof JReportSectionPanel)
          || (cp instanceof JUtilitiesSectionPanel) || (cp instanceof JAboutPanel$JAboutBasePanel)) {
         // For these section, wizard and about panels, the same contact-us panel is added again at
         // topLayer.
         super.addToLayer(contactUsPanel, topLayer);
      } else if((cp instanceof JMainPanel) || (cp instanceof QuickStartWizard)
          || (cp instanceof JYearlySubscriptionBuyPanel.JPopupPanel)) {
         // Moves the panel back to defaultLayer. Components in neither group leave its layer as it
         // was.
         super.addToLayer(contactUsPanel, defaultLayer);
      }
   }

   public void setContactUsVisible(boolean isVisible) {
      // Does nothing until addToLayer has created the panel.
      if(contactUsPanel != null) {
         contactUsPanel.setVisible(isVisible);
      }
   }
   
   protected JMainPanel createCbkGoMainPanel(MainPanelContext layer) {
      return new JMainPanel(this);
   }

   public JMainPanel getCbkGoMainPanel() {
      // The cast holds because both main panel factories build a JMainPanel through
      // createCbkGoMainPanel.
      return (JMainPanel)this.mainPanel;
   }

   @Override
   public com.ixdaria.obc.ui.JMainPanel getMainPanel() {
      // The shared and cloud getters and factories all route to the package methods, so each
      // returns the same JMainPanel instance or type.
      return this.getCbkGoMainPanel();
   }

   @Override
   protected com.ixdaria.obc.ui.JMainPanel createMainPanel(MainPanelContext layer)
   {
      return this.createCbkGoMainPanel(layer);
   }

   @Override
   public com.ixdaria.AlreRo.ui.JMainPanel getCloudMainPanel()
   {
      return getCbkGoMainPanel();
   }

   @Override
   protected com.ixdaria.AlreRo.ui.JMainPanel createCloudMainPanel(MainPanelContext model)
   {
      return createCbkGoMainPanel(model);
   }
}

/*
 * Customises the base main panel: six section buttons in two rows of three, a clickable about
 * logo, and privilege-driven visibility for buttons, social links and the ad panel. Section
 * buttons call the open* overrides here, most of which start a new thread. That thread refreshes
 * the user profile and trial mode and then delegates to the base implementation, with failures
 * shown through showError. Social link handlers open a URL taken from the matching privilege's
 * value when one exists, otherwise the base default.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.alrero.UIRunDirectUtils;
import com.ixdaria.afc.ad.JAdPanel;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.BrowserLauncher;
import com.ixdaria.AlreRo.ui.JMainSectionButton;
import com.ixdaria.alrero.ui.ProfileManager;
import com.ixdaria.alrero.util.license.License;
import com.ixdaria.obc.ui.profile.JProfileSectionPanel;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.Privilege;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.PrivilegeConstant;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class JMainPanel
extends com.ixdaria.AlreRo.ui.JMainPanel
{
	/**
	 * Created lazily by refreshUserProfile and reset to null by clearPanels, so the next refresh
	 * builds a new one.
	 */
	protected JProfileSectionPanel userProfileSectionPanel;
	/**
	 * Assigned in initLayout; addListeners dereferences it, so layout must run before listeners
	 * are added.
	 */
	private JLabel jAboutLogoLabel;
	
    public JMainPanel(AppFrame af)
    {
        super(af);
        initComponents();
    }
    
    private void initComponents() {
        try {
            /* Reposition sections. Must be done after super constructor is called */
        	initLayout();

            /* register listeners */
        	addListeners();
        }
        catch (Exception unexpectedException) {
        	// A failure in layout or listener setup is printed and swallowed, so construction
        	// still completes, possibly without listeners.
        	unexpectedException.printStackTrace();
        }
    }
    
    private void initLayout()
	{
		jTopAlignCenterPanel.setBorder(new EmptyBorder(0, 60, 0, 0)); //(top, left, bottom, right)
		
		jAboutLogoLabel = new JLabel();
		
		jAboutLogoLabel.setBorder(new EmptyBorder(46, 0, 0, 32));
		jAboutLogoLabel.setIcon(ABOUT_SECTION_ICON);
		jAboutLogoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		jTopAlignAfterPanel.add(jAboutLogoLabel, "North");
		
		// place the social network links below the about logo
		jSocialNetworkPanel.setBorder(new EmptyBorder(130 - jAboutLogoLabel.getPreferredSize().height, 0, 0, 0));
		
		// The base arrangement is cleared, then three buttons are re-added in a one-row grid with
		// 10 horizontal gap.
		jUpperSectionPanel.removeAll();
		jUpperSectionPanel.setBorder(new EmptyBorder(0, 0, 0, 0)); //(top, left, bottom, right)
		jUpperSectionPanel.setLayout(new GridLayout(1, 3, 10, 0));
		
		jUpperSectionPanel.add(super.backupSectionButton);	// Backup
		jUpperSectionPanel.add(super.backupSetsSectionButton);
		jUpperSectionPanel.add(super.reportSectionButton);	// Report
		
		jLowerSectionPanel.removeAll();
		jLowerSectionPanel.setBorder(new EmptyBorder(0, 0, 0, 0)); //(top, left, bottom, right)
		jLowerSectionPanel.setLayout(new GridLayout(1, 3, 10, 0));
		
		jLowerSectionPanel.add(super.restoreSectionButton);	// Restore
		jLowerSectionPanel.add(super.settingsSectionButton);	// Setting
		jLowerSectionPanel.add(super.utilitiesSectionButton);	// Utilities

		// Add cursor hand icon on the profile icons 
		super.accountPictureLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		super.jAccountPictureLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
	
	private void addListeners()
	{
		// Both profile picture labels share this listener, which reacts on mouse release.
		MouseAdapter listener = new MouseAdapter()
		{
			@Override public void mouseReleased(MouseEvent me)
			{
				refreshUserProfile();
			}
			
		};
		super.jAccountPictureLabel.addMouseListener(listener);
		super.accountPictureLabel.addMouseListener(listener);
		jAboutLogoLabel.addMouseListener(new MouseAdapter()
		{
			@Override public void mouseReleased(MouseEvent me) 
			{
				jAboutLabelClicked();
			}
		});
	}
	
	protected void applyPrivileges()
	{
		// Each section button is shown only when its privilege is allowed; the ternary just
		// negates twice, so it equals passing isAllowed directly.
		super.backupSectionButton.setVisible(!privilegeManager.isAllowed(PrivilegeConstant.Privilege.Backup.getID()) ? false : true);
        super.restoreSectionButton.setVisible(!privilegeManager.isAllowed(PrivilegeConstant.Privilege.Restore.getID()) ? false : true);
        super.backupSetsSectionButton.setVisible(!privilegeManager.isAllowed(PrivilegeConstant.Privilege.BackupSets.getID()) ? false : true);
        super.settingsSectionButton.setVisible(!privilegeManager.isAllowed(PrivilegeConstant.Privilege.Settings.getID()) ? false : true);
        super.reportSectionButton.setVisible(!privilegeManager.isAllowed(PrivilegeConstant.Privilege.Report.getID()) ? false : true);
        super.utilitiesSectionButton.setVisible(!privilegeManager.isAllowed(PrivilegeConstant.Privilege.Utilities.getID()) ? false : true);

        boolean isInfoSectionVisible = privilegeManager.isAllowed(PrivilegeConstant.Privilege.Information.getID()) ? true : false;
        jAboutLogoLabel.setVisible(isInfoSectionVisible);
        
        boolean isProfileVisible = privilegeManager.isAllowed(PrivilegeConstant.Privilege.Profile.getID()) ? true : false;
        // The profile privilege governs both picture labels together, which also hides the only
        // entry points to refreshUserProfile set up in addListeners.
        jAccountPictureLabel.setVisible(isProfileVisible);
        accountPictureLabel.setVisible(isProfileVisible);
        
        advertisementPanel.setVisible(privilegeManager.isAllowed(PrivilegeConstant.Privilege.Advertisement.getID()) ? true : false);
        
        boolean isFacebookVisible = privilegeManager.isAllowed(PrivilegeConstant.Privilege.SocialMediaFacebook.getID()) ? true:false;
        // Denied links are removed from the panel rather than hidden, so nothing here puts them
        // back later.
        if (!isFacebookVisible) {
        	jSocialNetworkPanel.remove(super.facebookButton);
        }
        
        boolean isInkedInVisible = privilegeManager.isAllowed(PrivilegeConstant.Privilege.SocialMediaLinkedIn.getID()) ? true:false;
        if (!isInkedInVisible) {
        	jSocialNetworkPanel.remove(super.linkedInButton);
        }
        
        boolean isTwitterVisible = privilegeManager.isAllowed(PrivilegeConstant.Privilege.SocialMediaTwitter.getID()) ? true:false;
        if (!isTwitterVisible) {
        	jSocialNetworkPanel.remove(super.twitterButton);
        }
        
        boolean isYouTubeVisible = privilegeManager.isAllowed(PrivilegeConstant.Privilege.SocialMediaYouTube.getID()) ? true:false;
        if (!isYouTubeVisible) {
        	jSocialNetworkPanel.remove(super.youTubeButton);
        }
        
        /*
         * If none of the social media links is visible,
         * then reset the border.(top, left, bottom, right)
         */
        if (!isFacebookVisible && !isInkedInVisible && !isTwitterVisible && !isYouTubeVisible) {
        	jTopAlignCenterPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }
        else {
        	// without the about logo, move the social media links into its place
        	if (!isInfoSectionVisible) {
        		jTopAlignCenterPanel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
    			jSocialNetworkPanel.setBorder(new EmptyBorder(130, 0, 0, 0));
        	}
        }
        
        privilegeManager.applyPrivilege(languageComboBox, PrivilegeConstant.Privilege.Language.getID());
	}

	@Override
	protected JAdPanel createAdPanel()
	{
		// Fixed dimensions 830 and 102 are passed to the ad panel.
		return new JAdPanel(this, 830, 102);
	}
	
	@Override
	protected void clearPanels()
	{
		super.clearPanels();
		// Dropping the cached profile panel makes refreshUserProfile build a new one next time.
		userProfileSectionPanel = null;
	}
	
	/**
	 * Returns at once; a background thread refreshes the profile, recomputes trial mode, then
	 * shows the profile section, and errors surface through showError.
	 */
	public void refreshUserProfile()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					ProfileManager.refreshProfile(context);
					
					// refreshLicense ignores its argument, so null is enough; trial mode is
					// derived from the just-refreshed profile.
					refreshLicense((License) null);

					// If the frame is gone, no section is shown.
					if(frame == null) return;
					
					if ( userProfileSectionPanel == null )
					{
						// Built once and reused on later refreshes until clearPanels resets it.
						userProfileSectionPanel = createProfileSectionPanel();
					}
	
					userProfileSectionPanel.showSection();
				}
				catch (Throwable t)
				{
					showError(frame, 0, t.getMessage());
				}
			}
		}.start();
	}
	
	protected JProfileSectionPanel createProfileSectionPanel()
	{
		return newProfileSectionPanel();
	}
	
	@Override
	protected JMainSectionButton createBackupButton() 
	{
		// Each section button's action calls the matching open* method of this class, so the
		// threaded overrides below apply.
		return new JMainSectionButton(this, "Backup", CLOUD_BACKUP_ICON)
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				openBackup();
			}
		};
	}

	@Override
	protected JMainSectionButton createRestoreButton() 
	{
		return new JMainSectionButton(this, "Restore", CLOUD_RESTORE_ICON)
        {
			public void actionPerformed(java.awt.event.ActionEvent evt)
            {
				openRestore();
            }
        };
	}	
	
	@Override
	protected JMainSectionButton createBackupSetsButton() 
	{
		return new JMainSectionButton(this, "Backup Sets", CLOUD_SETTINGS_BACKUP_ICON)
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				openBackupSets();
			}
		};
	}

	@Override
	protected JMainSectionButton createUtilitiesButton()
	{
        return new JMainSectionButton(this, "Utilities", CLOUD_UTILITY_ICON)
        {
			public void actionPerformed(java.awt.event.ActionEvent evt)
            {
				openUtilities();
            }
        };
	}
	
	@Override
	protected JMainSectionButton createReportButton()
	{
        return new JMainSectionButton(this, "Report", CLOUD_REPORTS_ICON) 
        {
			public void actionPerformed(java.awt.event.ActionEvent evt)
            {
				openReport();
            }
        };
	}
	
	@Override
	protected JMainSectionButton createSettingsButton()
	{
        return new JMainSectionButton(this, "Settings", CLOUD_SETTINGS_ICON)
        {
			public void actionPerformed(java.awt.event.ActionEvent evt)
            {
				openSettings();
            }
        };
	}
	
	@Override
	public void openBackup()
	{
		// Unlike openRestore and openUtilities, this path also calls UIRunDirectUtils.refresh
		// before the base method.
		new Thread()
		{
			public void run()
			{
				try
				{
					ProfileManager.refreshProfile(context);
					
					refreshLicense((License) null);
					
					UIRunDirectUtils.refresh(context);
					// JMainPanel.super reaches the base panel's method from inside the anonymous
					// thread; plain super would refer to Thread.
					JMainPanel.super.openBackup();
				}
				catch(Throwable t)
				{
					showError(frame, 0, t.getMessage());
				}
			}
		}.start();

	}
	
	@Override
	public void openRestore()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					ProfileManager.refreshProfile(context);
					
					refreshLicense((License) null);
					
					JMainPanel.super.openRestore();
				}
				catch(Throwable t)
				{
					showError(frame, 0, t.getMessage());
				}
			}
		}.start();
	}

	@Override
	public void openBackupSets()
	{
		// Work moves off the caller's thread to reloadAll(true), which forces a profile and
		// license refresh.
		Thread template = new Thread()
		{
			public void run()
			{
				reloadAll(true);
			}
		};
		
		template.start();
	}
	
	/**
	 * synchronized on this panel, so overlapping reloads run one at a time. forceReload false
	 * skips the profile and license refresh but still runs UIRunDirectUtils.refresh and opens the
	 * section.
	 */
	public synchronized void reloadAll(boolean forceReload)
	{
		try
		{
			if(forceReload)
			{
				ProfileManager.refreshProfile(context);

				refreshLicense((License) null);
			}
			UIRunDirectUtils.refresh(context);
			// Plain super works here because reloadAll is a method of this class, not of a thread.
			super.openBackupSets();
		}
		catch(Throwable t)
		{
			showError(frame, 0, t.getMessage());
		}
	}
	
	@Override
	public void refreshLicense(License license) {
		UserProfile user = ProfileManager.getUserProfile();
		
		// The license argument is unused. A missing profile or type "TRIAL" turns trial mode on,
		// and any other type turns it off.
		setTrialMode(user == null || "TRIAL".equals(user.getType()));
	}
	
	@Override
	public void openUtilities()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					ProfileManager.refreshProfile(context);
					
					refreshLicense((License) null);
					
					JMainPanel.super.openUtilities();
				}
				catch(Throwable t)
				{
					showError(frame, 0, t.getMessage());
				}
			}
		}.start();
	}
	
	/* 
	 * Social media links use the privilege value when one is defined
	 */
	@Override
	public void openFacebook()
	{
		// A privilege entry supplies the URL to open; with no entry the base link is used. This is
		// separate from the isAllowed check in applyPrivileges that removes the button.
		Privilege p = privilegeManager.getPrivilege(PrivilegeConstant.Privilege.SocialMediaFacebook.getID());
		
		if(p==null){
			super.openFacebook();
			return;
		}
		
		BrowserLauncher.browse(p.getValue());
	}

	@Override
	public void openLinkedIn()
	{
		// Same lookup as openFacebook, using the LinkedIn privilege's value as the URL.
		Privilege p = privilegeManager.getPrivilege(PrivilegeConstant.Privilege.SocialMediaLinkedIn.getID());
		
		if(p==null){
			super.openLinkedIn();
			return;
		}
		
		BrowserLauncher.browse(p.getValue());
	}
	
	@Override
	public void openTwitter()
	{
		// Same lookup as openFacebook, using the Twitter privilege's value as the URL.
		Privilege p = privilegeManager.getPrivilege(PrivilegeConstant.Privilege.SocialMediaTwitter.getID());
		
		if(p==null){
			super.openTwitter();
			return;
		}
		
		BrowserLauncher.browse(p.getValue());
		
	}
	
	@Override
	public void openYouTube()
	{
		// Same lookup as openFacebook, using the YouTube privilege's value as the URL.
		Privilege p = privilegeManager.getPrivilege(PrivilegeConstant.Privilege.SocialMediaYouTube.getID());
		
		if(p==null){
			super.openYouTube();
			return;
		}
	
		BrowserLauncher.browse(p.getValue());
		
	}

}
